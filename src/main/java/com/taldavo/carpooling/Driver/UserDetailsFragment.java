/*
 * Shows the signed-in user's profile, fetched by a form POST of the stored user id, and lets the
 * user edit the username, phone number and address. onCreateView binds the views, opens a
 * cancelable progress dialog and calls fetchdetails, whose success listener hands the body to
 * Parsedata; Parsedata fills the fields, attaches text watchers and may run a one-time showcase
 * walkthrough. The first edit makes the save row clickable, after which onClick runs updateinfo to
 * validate and updatedetails to post the changes. The emptyview and datalayout panels are swapped
 * so that one or the other shows, with errortv carrying loading and failure messages.
 */
package com.taldavo.carpooling.Driver;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.espian.showcaseview.ShowcaseView;
import com.espian.showcaseview.ShowcaseViews;
import com.taldavo.carpooling.AlertDialogManager;
import com.taldavo.carpooling.ApplicationController;
import com.taldavo.carpooling.ChangeUserPwdActivity;
import com.taldavo.carpooling.LoginActivity;
import com.taldavo.carpooling.MainActivity;
import com.taldavo.carpooling.R;
import com.taldavo.carpooling.Utils;
import com.taldavo.carpooling.user.UserProfileActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailsFragment extends Fragment implements
        View.OnClickListener, TextWatcher, ShowcaseView.OnShowcaseEventListener {
    String Username;
    /**
     * Scale factors handed to each showcase item; the smaller one is used for the change-password
     * and username targets, the larger for the save row.
     */
    private static final float SHOWCASE_KITTEN_SCALE = 0.2f;
    private static final float SHOWCASE_LIKE_SCALE = 0.5f;
    TextView company, designation, hobbies, language, emailaddress,
            gender;
    EditText addrres,username,contactnumber;
    TextView fullName;
    ImageView imageView;
    SharedPreferences preferences;
    /**
     * Read from the default preferences key "userid" in onCreateView; null when nothing is stored,
     * which stops fetchdetails from sending a request.
     */
    String SessionUserid;
    RequestQueue queue;
    ProgressDialog dialog;
    /**
     * Holds whichever request was built last, the profile fetch or the update, since both methods
     * assign it.
     */
    StringRequest myReq;
    String url = Utils.URL + "userProfile.php";
    LinearLayout updatedetails;
    /**
     * Doubles as the Volley request tag, so the dialog's cancel listener can drop the pending
     * profile fetch by this value.
     */
    String TAG = "UserDetailsFragment";
    TextView errortv = null;
    /**
     * emptyview shows errortv while loading or after a failure; datalayout holds the profile form
     * once data arrives.
     */
    LinearLayout emptyview, datalayout,changepassword;
    ShowcaseViews showcaseView;

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(
                R.layout.activity_profiledetails, container, false);

        // Indeterminate and cancelable; back cancels it but touching outside does not, and a
        // cancel both drops the fetch and leaves this screen.
        this.dialog = ProgressDialog.show(getActivity(), null,
                getString(R.string.loadingmsg), true, true);
        this.dialog.setCancelable(true);
        this.dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                queue.cancelAll(TAG);
                // Swapping the content frame back to the MainActivity fragment is how a cancelled
                // load exits the profile screen.
                Fragment mainFragment = new MainActivity();
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, mainFragment)
                        .commit();
            }
        });

        this.emailaddress = ((TextView) v
                .findViewById(R.id.emailaddresstv));
        this.addrres = (EditText) v.findViewById(R.id.address);
        this.gender = ((TextView) v.findViewById(R.id.gender));
        this.company = ((TextView) v.findViewById(R.id.usercompany));
        this.designation = ((TextView) v
                .findViewById(R.id.userdesgination));
        this.hobbies = ((TextView) v.findViewById(R.id.hobbies));
        this.errortv = ((TextView) v.findViewById(R.id.error));
        this.language = ((TextView) v.findViewById(R.id.languages));
        this.imageView = ((ImageView) v.findViewById(R.id.Profileimage));
        this.fullName = ((TextView) v.findViewById(R.id.fullname));
        this.username = ((EditText) v.findViewById(R.id.username));
        this.contactnumber = ((EditText) v
                .findViewById(R.id.userphonenumber));
        
        this.emptyview = ((LinearLayout) v.findViewById(R.id.emptyview));
        this.datalayout = ((LinearLayout) v.findViewById(R.id.datalayout));
        this.changepassword = ((LinearLayout) v.findViewById(R.id.changepassword));
        this.changepassword.setOnClickListener(this);
        
        this.updatedetails = ((LinearLayout) v
                .findViewById(R.id.updatedetails));
        this.preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity()
                        .getApplicationContext());
        this.SessionUserid = preferences.getString("userid", null);
        // The request runs asynchronously, so the two lines below take effect first and the
        // loading panel stays up until a Volley callback on the main thread swaps the panels.
        fetchdetails();
        datalayout.setVisibility(View.GONE);
        emptyview.setVisibility(View.VISIBLE);
        return v;
    }

    /**
     * Shows the loading text in errortv and builds a form POST to userProfile.php carrying only
     * user_id; the body goes to Parsedata, while a failure keeps or restores the empty panel.
     */
    void fetchdetails() {
        errortv.setText(getString(R.string.loadingmsg));
        this.queue = ApplicationController.getInstance()
                .getRequestQueue();

        myReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.w(TAG, response.toString());
                        datalayout.setVisibility(View.VISIBLE);
                        emptyview.setVisibility(View.GONE);
                        Parsedata(response.toString());

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Each error type is checked on its own; a VolleyError that is not a
                        // timeout, missing connection or server error, for example an auth or
                        // parse failure, only dismisses the dialog and is logged, so errortv keeps
                        // the loading text.
                        dialog.dismiss();
                        if (error instanceof TimeoutError) {
                            errortv.setText(getString(R.string.connectiontimeout));
                            datalayout.setVisibility(View.GONE);
                            emptyview.setVisibility(View.VISIBLE);
                        } 
                        if (error instanceof NoConnectionError) {
                        	errortv.setText(getString(R.string.nointernet));
                            datalayout.setVisibility(View.GONE);
                            emptyview.setVisibility(View.VISIBLE);
                        } 
                        if (error instanceof ServerError)
                        {
                            datalayout.setVisibility(View.GONE);
                            emptyview.setVisibility(View.VISIBLE);
                            errortv.setText(getString(R.string.servererror));
                        }

                        Log.w("", "Getting Error.. " + error);
                    }
                }) {

            protected Map<String, String> getParams()
                    throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("user_id", SessionUserid);
                return params;
            }

        };

        // A 10 second timeout, 3 retries and a backoff multiplier of 1.0 give up to four attempts,
        // each waiting 10 seconds.
        myReq.setRetryPolicy(new DefaultRetryPolicy(
                10000, 3, 1.0f));
        myReq.setTag(TAG);
        // Without a stored user id no request is sent; cancel(), unlike dismiss(), fires the
        // cancel listener set in onCreateView, so the user also lands back on the main fragment.
        if (SessionUserid == null) {
            new AlertDialogManager().showAlertDialog(getActivity(),
                    getString(R.string.tryagain), getString(R.string.genricerror), false);
          
                dialog.cancel();
            
        }
        if (SessionUserid != null) {
            queue.add(myReq);
        }
    }
    /**
     * Fills the form from a JSON object; every key is read with getString, so one missing key
     * throws JSONException and the whole view falls back to the generic error panel, while a null
     * or empty body takes the branch at the end instead.
     */
    @SuppressWarnings("unused")
	void Parsedata(String jsonobject) {
        if (jsonobject != null && jsonobject.length() > 0) {
            try {
                JSONObject jsonobj = new JSONObject(jsonobject);
                this.username.setText(jsonobj.getString("username"));
                this.fullName.setText(jsonobj.getString("user_full_name"));
                this.language.setText(jsonobj.getString("languages"));
                this.emailaddress.setText(jsonobj.getString("user_email_address"));
                this.contactnumber.setText(jsonobj.getString("user_contact_number"));
                this.addrres.setText(jsonobj.getString("address"));
                this.gender.setText(jsonobj.getString("user_gender"));
                this.company.setText(jsonobj.getString("user_comapany_name"));
                this.designation.setText(jsonobj
                        .getString("user_designation"));
                this.hobbies.setText(jsonobj.getString("user_hobbies"));

                ImageLoader imageLoader = ApplicationController
                        .getImageLoader();
                // The image URL comes from the same response; no_image shows while it loads and
                // error_image if the load fails.
                imageLoader.get(jsonobj.getString("user_image"),
                        ImageLoader.getImageListener(imageView,
                                R.drawable.no_image, R.drawable.error_image));
                datalayout.setVisibility(View.VISIBLE);
                emptyview.setVisibility(View.GONE);
               
                dialog.dismiss();

                // Watchers are attached only after the setText calls above, so filling in the
                // server data does not count as an edit and does not enable saving.
                username.addTextChangedListener(this);
                contactnumber.addTextChangedListener(this);
                addrres.addTextChangedListener(this);
                
                // Show the walkthrough only until the user has acknowledged it once
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Stays null until the acknowledged callback below writes "1", so the walkthrough
                // appears on each successful load until the user dismisses it once.
                String firstPwdRun = preferences.getString("FirstRunPassword", null);
                if (firstPwdRun == null) {
                	showcaseView = new ShowcaseViews(getActivity(), R.layout.showcase_view_template, new ShowcaseViews.OnShowcaseAcknowledged() {
    					@Override
    					public void onShowCaseAcknowledged(ShowcaseView showcaseView) {
    						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	                    SharedPreferences.Editor editor = preferences.edit();
    						editor.putString("FirstRunPassword", "1");
    						editor.commit();
    					}
                	});

                	// The three targets are shown in the order they are added: change password,
                	// username field, then the save row.
                	showcaseView.addView(new ShowcaseViews.ItemViewProperties(
							R.id.changepassword, R.string.showcase_change_password,
							R.string.showcase_message, SHOWCASE_KITTEN_SCALE));
                	
                	showcaseView.addView(new ShowcaseViews.ItemViewProperties(
							R.id.username, R.string.showcase_edit,
							R.string.showcase_message, SHOWCASE_KITTEN_SCALE));
                	
                	showcaseView.addView(new ShowcaseViews.ItemViewProperties(
							R.id.updatedetails, R.string.showcase_save,
							R.string.showcase_message, SHOWCASE_LIKE_SCALE));
                	showcaseView
						.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errortv.setText(getString(R.string.genricerror));
                // setTextSize(float) takes scaled pixels, so the message grows to 20sp.
                errortv.setTextSize(20);
                 datalayout.setVisibility(View.GONE);
                 emptyview.setVisibility(View.VISIBLE);
                 dialog.dismiss();
            }
        }
        // Covers the case the first branch skips: a null or zero-length body shows the generic
        // error and closes the dialog.
        if (jsonobject == null || (jsonobject.isEmpty())) {
            errortv.setText(getString(R.string.genricerror));
            errortv.setTextSize(20);
            datalayout.setVisibility(View.GONE);
            emptyview.setVisibility(View.VISIBLE);
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
    	  // The updatedetails row only reaches this switch after afterTextChanged registers this
    	  // fragment as its listener; changepassword is registered in onCreateView.
    	  switch (v.getId()) {
	    case R.id.updatedetails: {
			updateinfo();
	    }
	    break;
	    case R.id.changepassword: {
	    	getActivity().startActivity(new Intent(getActivity(), ChangeUserPwdActivity.class));
	    }
	    break;
		}
    }
    
    /**
     * Trims all three fields and checks them in order, marking only the first that fails; for
     * example "driver" (6 characters) is rejected since usernames need at least 7, and a 9-digit
     * phone number fails the 10-character minimum.
     */
    void updateinfo()
    {
    	String stusername = this.username.getText().toString().trim();
		String stphonenumber = this.contactnumber.getText().toString().trim();
		String staddress = this.addrres.getText().toString().trim();
		if (stusername.length() < 7) {
			this.username.setError(getString(R.string.user_name_validation));
		} else if (stphonenumber.length() < 10) {
			this.contactnumber
					.setError(getString(R.string.user_phonenumer_validation));
		} else if (staddress.isEmpty()) {
			this.addrres.setError(getString(R.string.user_email_validation));
		}else
		{
			// This replaces the loading dialog with one that has no cancel listener, so cancelling
			// it only closes the dialog while the queued update goes on.
			dialog = ProgressDialog.show(getActivity(), null,
			getString(R.string.update_msg), true, true);
			updatedetails(stusername, stphonenumber, staddress);
		}
    }
    /**
     * Posts user_id with the new username, contact number and address to
     * updateUserinformation.php; the reply's "Response" value picks success or failure, and on
     * success "unupdate" picks between reopening the profile activity and signing out.
     */
    void updatedetails(final String username,final String phone,final String address)
    {	
    	String updationurl = Utils.URL + "updateUserinformation.php";
    	this.queue = ApplicationController.getInstance()
                .getRequestQueue();

        myReq = new StringRequest(Request.Method.POST, updationurl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                    	dialog.dismiss();
                        if(response==null || (response.toString().isEmpty()))
                        {
                        	showError();
                        }
                       
                        if (response!=null && !response.toString().isEmpty()) {
							try {

								JSONObject jsonObject = new JSONObject(response.toString());
								if (jsonObject != null) {
									// On "ok" the success alert is shown, then "unupdate" of
									// "false" restarts the activity for the stored user type and
									// "true" signs the user out; a body that is not valid JSON or
									// lacks one of these keys ends in the failure alert.
									String Result = jsonObject.getString("Response");
									if (Result.equalsIgnoreCase("ok")) {
										showSucess();
										if(jsonObject.getString("unupdate").equals("false"))
										{
											// userType defaults to "one" when absent, which is not
											// "User", so a missing type routes to
											// ServiceProviderActivity; each branch finishes the
											// hosting activity after starting the next one.
											if (preferences.getString("userType","one").equalsIgnoreCase("User")) {
												startActivity(new Intent(getActivity(),
														UserProfileActivity.class));
												getActivity().finish();
											}
											if (!preferences.getString("userType","one").equalsIgnoreCase("User")) {
												startActivity(new Intent(getActivity(),
														ServiceProviderActivity.class));
												getActivity().finish();
											}
										}
										if(jsonObject.getString("unupdate").equals("true"))
										{
											signoutfromapp();
										}
									}
									if (Result.equalsIgnoreCase("Error")) {
										showError();
									}
								}

							} catch (JSONException e) {
								e.printStackTrace();
								showError();
							}
						}
                        }
                    
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    	// Same handling as the fetch: a timeout, missing connection or server
                    	// error hides the edited form behind the empty panel with a matching
                    	// message.
                    	dialog.dismiss();
                    	  if (error instanceof TimeoutError) {
                              errortv.setText(getString(R.string.connectiontimeout));
                              datalayout.setVisibility(View.GONE);
                              emptyview.setVisibility(View.VISIBLE);
                          } 
                          if (error instanceof NoConnectionError) {
                          	errortv.setText(getString(R.string.nointernet));
                              datalayout.setVisibility(View.GONE);
                              emptyview.setVisibility(View.VISIBLE);
                          } 
                          if (error instanceof ServerError)
                          {
                              datalayout.setVisibility(View.GONE);
                              emptyview.setVisibility(View.VISIBLE);
                              errortv.setText(getString(R.string.servererror));
                          }
                    }
                }) {

            protected Map<String, String> getParams()
                    throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("user_id", SessionUserid);
                params.put("username",username);
                params.put("contactnumber",phone);
                params.put("address",address);
                return params;
            }

        };

        // Five retries at a fixed 10 second timeout give up to six attempts; this request is not
        // tagged, so the cancel listener's cancelAll does not reach it.
        myReq.setRetryPolicy(new DefaultRetryPolicy(
                10000, 5, 1.0f));
        // A toast warns when any of the values is empty.
        if(username.isEmpty()||address.isEmpty()||phone.isEmpty()||SessionUserid.isEmpty())
        {
        	Toast.makeText(getActivity(),getString(R.string.genricerror), Toast.LENGTH_SHORT).show();
        }
        	if(!username.isEmpty()||!address.isEmpty()||!phone.isEmpty()||!SessionUserid.isEmpty())
        	{
    		queue.add(myReq);
        	}
    }
    /**
     * Alert for a rejected or unreadable update reply, also used when the response body is null or
     * empty.
     */
    void showError()
    {
    	 new AlertDialogManager().showAlertDialog(getActivity(),
    			 getString(R.string.update_failed_title), 
    			 getString(R.string.update_failed_msg), false);
    }
    void showSucess()
    {
    	 new AlertDialogManager().showAlertDialog(getActivity(), null,
    			 getString(R.string.update_sucessfully), true);
    }
    
    /**
     * Clears only the stored password, leaving "userid" and "userType" in preferences, then opens
     * LoginActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes the current activity.
     */
    void signoutfromapp()
    {
      	 preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
      	 SharedPreferences.Editor editor = preferences.edit();
			editor.remove("password");
			editor.commit();
			startActivity(new Intent(getActivity(), LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

			getActivity().finish();
    	
    }

	/**
	 * This and the other empty watcher and showcase callbacks exist only to satisfy the
	 * implemented interfaces.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	/**
	 * Fires on every change to any of the three watched fields; setting the same listener again
	 * each time just replaces it.
	 */
	@Override
	public void afterTextChanged(Editable arg0) {
			// Saving becomes possible only after a field has been edited
			this.updatedetails.setOnClickListener(this);

	}
	@Override
	public void onShowcaseViewHide(ShowcaseView arg0) {
		
	}
	

	@Override
	public void onShowcaseViewShow(ShowcaseView arg0) {
		
	}

}
