package com.taldavo.carpooling;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;

public class LoginActivityTest extends AppTestBase {

	/** Job 2: the launcher opens LoginActivity; its two buttons show the driver and the rider forms. */
	@Test
	public void roleButtonsShowTheSignInForms() throws Exception {
		Activity login = launch();
		assertNull(login.findViewById(R.id.edtdrivername));
		click(login, R.id.btnOfferCarpool);
		assertNotNull(login.findViewById(R.id.edtdrivername));
		click(login, R.id.btnJoinCarpool);
		assertNotNull(login.findViewById(R.id.edtusername));
		assertNull(login.findViewById(R.id.edtdrivername));
	}
}
