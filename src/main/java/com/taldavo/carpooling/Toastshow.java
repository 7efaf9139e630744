/*
 * Holds a Context so that Create can show a long toast with the given text.
 */
package com.taldavo.carpooling;

import android.content.Context;
import android.widget.Toast;

public class Toastshow {
	Context _Context;
	public Toastshow(Context _Context) {
		this._Context=_Context;
	}
	
	public void Create(String test){
		Toast.makeText(_Context,test , Toast.LENGTH_LONG).show();
	}
}
