/*
 * Shows a form for entering a delivery address, either empty or pre-filled from the launching
 * intent's extras when its EditAddress flag is set, and sends it to the server through ApiClient.
 * The save button checks the fields in a fixed order. It then copies them, along with the stored
 * city name, the email and the remember-checkbox state, into the shared addressData map. It runs
 * SaveAddressTask for a new address or updateAddress for an existing one. Both tasks parse the
 * returned address list into ProfileData objects, cache the JSON in the ZIPIN preferences under
 * addr, and hand the matching address back to the caller with result code 10 before finishing. The
 * lifecycle methods keep a broadcast receiver, a visibility flag and analytics reporting in step
 * with the screen being shown.
 */
package com.app.zipin.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.zipin.R;
import com.app.zipin.api.ApiClient;
import com.app.zipin.dao.FontProvider;
import com.app.zipin.dao.ProfileData;
import com.app.zipin.model.ApiResponse;
import com.app.zipin.util.MyBroadcastReceiver;
import com.app.zipin.util.CartHelper;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateAddressActivity extends Activity {

	EditText titleInput,nameInput, streetInput,localityInput,mobileInput,pinCodeInput,landmarkInput;
	Button saveButton;
	Typeface typeface;
	ImageView rememberCheck;
	/**
	 * Starts false, so a new address is sent as non-default unless the box is tapped; each tap on
	 * rememberCheck flips it and swaps the box image to match.
	 */
	boolean rememberChecked;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	/**
	 * Read once in onCreate and passed to createCustomerAddress; the update path reads cityId from
	 * preferences again at save time instead.
	 */
	String cityId;
	TextView searchTextView;
	MyBroadcastReceiver receiver;
	/**
	 * Replaced with a new dialog in each task's onPreExecute, so it refers to whichever task
	 * started last.
	 */
	ProgressDialog progressDialog;
	TextInputLayout titleLayout,nameLayout,streetLayout,localityLayout,mobileLayout,postCodeLayout,landmarkLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addressform);
		
		
		FontProvider fontProvider = new FontProvider();
		typeface = fontProvider.loadDisplayFont(CreateAddressActivity.this);
		receiver = new MyBroadcastReceiver(CreateAddressActivity.this);
		titleInput= (EditText) findViewById(R.id.title);
		nameInput= (EditText) findViewById(R.id.name);
		streetInput= (EditText) findViewById(R.id.streetadd);
		localityInput=(EditText) findViewById(R.id.locality);
		mobileInput= (EditText) findViewById(R.id.mobilenumber);
		pinCodeInput= (EditText) findViewById(R.id.pinCode);
		landmarkInput= (EditText) findViewById(R.id.landMark);
		saveButton= (Button) findViewById(R.id.saveAddress);
		rememberCheck= (ImageView) findViewById(R.id.rememberChk);
		// Make sure the application's analytics tracker is created
		((ZipInApplication) getApplication()).getTracker(ZipInApplication.TrackerId.APP_TRACKER);
		titleLayout= (TextInputLayout) findViewById(R.id.input_layout_Title);
		nameLayout= (TextInputLayout) findViewById(R.id.input_layout_name);
		streetLayout= (TextInputLayout) findViewById(R.id.input_layout_street);
		localityLayout= (TextInputLayout) findViewById(R.id.input_layout_locality);
		mobileLayout= (TextInputLayout) findViewById(R.id.input_layout_mobileNumber);
		postCodeLayout= (TextInputLayout) findViewById(R.id.input_layout_postCode);
		landmarkLayout= (TextInputLayout) findViewById(R.id.input_layout_landmark);
		searchTextView=(TextView) findViewById(R.id.tv_searchTech);
		// Every persisted value this screen uses (cityId, cityName, email, customerid, addr,
		// app_visibility) lives in this one private preferences file; an absent cityId becomes an
		// empty string.
		prefs = getSharedPreferences("ZIPIN", MODE_PRIVATE);
		prefsEditor = prefs.edit();
		cityId=prefs.getString("cityId", "");
		titleInput.setTypeface(typeface);
		nameInput.setTypeface(typeface);
		streetInput.setTypeface(typeface);
		localityInput.setTypeface(typeface);
		mobileInput.setTypeface(typeface);
		pinCodeInput.setTypeface(typeface);
		landmarkInput.setTypeface(typeface);
		saveButton.setTypeface(typeface);
		searchTextView.setTypeface(typeface);
		rememberCheck.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				Log.e("123456789----","0987654321----"+rememberChecked);
				// The image and the flag change together, so the drawn box shows what will be sent
				// as defaultbilling and defaultshipping.
				if (rememberChecked!=true) {
					rememberChecked=true;
					rememberCheck.setImageDrawable(getResources().getDrawable(R.drawable.check_box));
				}
				else{
					rememberChecked=false;
					rememberCheck.setImageDrawable(getResources().getDrawable(R.drawable.unselected_checkbox));
				}


			}
		});
		// getExtras() must be non-null, so callers have to start this screen with at least one
		// extra. When EditAddress is true the fields are filled from the Title, FirstName, Street,
		// Locality, PHONENO, Zip and Landmark extras.
		if(getIntent().getExtras().getBoolean("EditAddress")){
			titleInput.setText(getIntent().getExtras().getString("Title"));
			nameInput.setText(getIntent().getExtras().getString("FirstName"));
			streetInput.setText(getIntent().getExtras().getString("Street"));
			localityInput.setText(getIntent().getExtras().getString("Locality"));
			mobileInput.setText(getIntent().getExtras().getString("PHONENO"));
			pinCodeInput.setText(getIntent().getExtras().getString("Zip"));
			landmarkInput.setText(getIntent().getExtras().getString("Landmark"));
		}
		else{
			titleInput.setText("");
			nameInput.setText("");
			streetInput.setText("");
			localityInput.setText("");
			mobileInput.setText("");
			pinCodeInput.setText("");
			landmarkInput.setText("");
		}
		saveButton.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View v) { 
				// Fields are checked one at a time in this order and only the first empty or short
				// one is reported; the name field is not checked, so an empty name is sent as an
				// empty string.
				if(titleInput.getText().toString().length()<=0){
					Toast.makeText(CreateAddressActivity.this, "Please Enter the Title Name", Toast.LENGTH_LONG).show();
				}else if(streetInput.getText().toString().length()<=0){
					Toast.makeText(CreateAddressActivity.this, "Please Enter the Street Name", Toast.LENGTH_LONG).show();

				}else if(localityInput.getText().toString().length()<=0){
					
					Toast.makeText(CreateAddressActivity.this, "Please Enter the Locality Name", Toast.LENGTH_LONG).show();
				}else if(mobileInput.getText().toString().length()<=0){
					
					Toast.makeText(CreateAddressActivity.this, "Please Enter the Mobile Number", Toast.LENGTH_LONG).show();
				}else if(mobileInput.getText().toString().length()<10){
					
					// Only the length is tested here: a 9-character entry gets this toast, while
					// 10 or 12 characters go through, since there is no upper limit.
					Toast.makeText(CreateAddressActivity.this, "Please Enter the Valid Mobile Number", Toast.LENGTH_LONG).show();
				}
				else if(pinCodeInput.getText().toString().length()<=0){
					
					Toast.makeText(CreateAddressActivity.this, "Please Enter the PinCode", Toast.LENGTH_LONG).show();
				}
				else if(landmarkInput.getText().toString().length()<=0){
					
					Toast.makeText(CreateAddressActivity.this, "Please Enter the LandMark", Toast.LENGTH_LONG).show();
				}
				else{
					// Both branches fill addressData with the same keys, and put overwrites
					// existing keys, so repeated taps replace the earlier values. The city name
					// and email come from preferences, not from the form.
					if(!getIntent().getExtras().getBoolean("EditAddress")){
						addressData.put("street", streetInput.getText().toString());
						addressData.put("city", prefs.getString("cityName", ""));
						addressData.put("postcode", pinCodeInput.getText().toString());
						addressData.put("telephone", mobileInput.getText().toString());
						addressData.put("locality", localityInput.getText().toString());
						addressData.put("landmark", landmarkInput.getText().toString());				
						addressData.put("title", titleInput.getText().toString());
						addressData.put("firstname", nameInput.getText().toString());
						addressData.put("emailId", prefs.getString("email", "")+"");	
						// The checkbox sets both default flags together, as "1" when ticked and
						// "0" otherwise.
						if (rememberChecked) {
							addressData.put("defaultbilling", "1");
							addressData.put("defaultshipping", "1");
						} else {
							addressData.put("defaultbilling", "0");
							addressData.put("defaultshipping", "0");
						}
						System.out.println("User Address :"+addressData);
						// The task is started without arguments; doInBackground reads addressData,
						// cityId and the stored customerid from the activity instead.
						new SaveAddressTask().execute();
					}else {
						addressData.put("street", streetInput.getText().toString());
						addressData.put("city", prefs.getString("cityName", ""));
						addressData.put("postcode", pinCodeInput.getText().toString());
						addressData.put("telephone", mobileInput.getText().toString());
						addressData.put("locality", localityInput.getText().toString());
						addressData.put("landmark", landmarkInput.getText().toString());				
						addressData.put("title", titleInput.getText().toString());
						addressData.put("firstname", nameInput.getText().toString());
						addressData.put("emailId", prefs.getString("email", "")+"");
						if (rememberChecked) {
							addressData.put("defaultbilling", "1");
							addressData.put("defaultshipping", "1");
						} else {
							addressData.put("defaultbilling", "0");
							addressData.put("defaultshipping", "0");
						}

						// The update request wraps the form map under addressdata. Alongside it go
						// the address id from the launching intent's Addresid extra, the stored
						// customer id and a freshly read cityId.
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("addressId", getIntent().getExtras()
								.getString("Addresid"));
						params.put("customerId", prefs.getString("customerid", ""));
						params.put("addressdata", addressData);
						params.put("cityId", prefs.getString("cityId", ""));
						
						// The connectivity check happens only on the update path; the create path
						// learns of a missing connection from the API response code.
						if (CartHelper.isNetworkConnected(CreateAddressActivity.this))
							updateAddress(params);

						else
							CartHelper
							.showNoInternetToast();
					}
				}
			

			}
		});
	}
	/**
	 * Shared between the click handler and SaveAddressTask; it is filled on the UI thread before
	 * the task starts and only read by the task afterwards.
	 */
	HashMap<String, String> addressData = new HashMap<String, String>();
	 /**
	  * Set from the server reply after a successful save and used to pick that address out of the
	  * returned list; if the reply lacks the key it stays as it was, and an empty value matches no
	  * entry.
	  */
	 String addressId="";
	/**
	 * Collects every parsed address across saves on this screen; entries are appended and not
	 * removed here.
	 */
	public ArrayList<ProfileData> addresses = new ArrayList<ProfileData>();
	class SaveAddressTask extends AsyncTask<HashMap<String, String>, Void, ApiResponse>{

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(CreateAddressActivity.this);
			progressDialog.setMessage("Loading...");
			progressDialog.show();
			progressDialog.setCanceledOnTouchOutside(false);
		}
		@Override
		protected ApiResponse doInBackground(HashMap<String, String>... params) {
			// Runs off the UI thread. The varargs params are not used; the request is built from
			// addressData, cityId and the stored customerid, which is null if absent.
			ApiResponse apiResponse=  new ApiClient(CreateAddressActivity.this).createCustomerAddress(addressData,cityId,prefs.getString("customerid",null)	);
			progressDialog.dismiss();
			return apiResponse;
		}
		
		@Override
		protected void onPostExecute(ApiResponse result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// A response code of 10 is treated as a connection failure. Only a toast is shown, and
			// the form stays open for another try.
			if(result.code==10){
				Toast.makeText(CreateAddressActivity.this, "Please Check Internet Settings and Try again", Toast.LENGTH_LONG).show();
			}else{
				try {
					JSONObject  response = new JSONObject(result.body);
					System.out.println("User Address Status>>>"+response.getString("success"));
					// Only a success value of 1 leads to parsing; any other value shows the
					// server's message field as a toast.
					if(Integer.parseInt(response.getString("success"))==1){
						JSONArray addressObject = response.getJSONArray("addresses");
						try {
							// Looked up in its own try, so a reply without addressId still has its
							// list parsed and cached.
							addressId=response.getString("addressId");
						} catch (JSONException e ) {
							e.printStackTrace();
						}
						// The whole create reply is cached as a string under addr, replacing any
						// earlier value; commit writes it synchronously.
						prefs.edit().putString("addr", response.toString()).commit();
						// Each returned address becomes a ProfileData whose setters do not match
						// the JSON keys. For example, address_id goes to setBio, title to
						// setMobile, street to setCompany, locality to setDepartment, city to
						// setFax and postcode to setIncome. Every key has its own try, so one
						// missing key leaves only that property unset.
						for(int i=0;i<addressObject.length();i++){
							ProfileData profileData = new ProfileData();
							try {
								profileData.setBio(addressObject.getJSONObject(i).getString("address_id"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								profileData.setJobTitle(addressObject.getJSONObject(i).getString("country_id"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								profileData.setKnownLanguages(addressObject.getJSONObject(i).getString("is_defaultShipping"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								profileData.setLocation(addressObject.getJSONObject(i).getString("is_defaultbilling"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								profileData.setCompany(addressObject.getJSONObject(i).getString("street"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								profileData.setDepartment(addressObject.getJSONObject(i).getString("locality"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								profileData.setFax(addressObject.getJSONObject(i).getString("city"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								profileData.setEmail(addressObject.getJSONObject(i).getString("region"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								profileData.setHobby(addressObject.getJSONObject(i).getString("telephone"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								profileData.setIncome(addressObject.getJSONObject(i).getString("postcode"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								profileData.setMobile(addressObject.getJSONObject(i).getString("title"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								profileData.setNickname(addressObject.getJSONObject(i).getString("parent_id"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								profileData.setGender(addressObject.getJSONObject(i).getString("landmark"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							addresses.add(profileData);
						}
						// Return the newly saved address to the caller
						if(addresses.size()>0){
							for(int i=0 ; i<addresses.size(); i++){
								// Ids are compared ignoring case. For the matching address, the
								// launching intent is reused and given addressId, title, street,
								// locality, city and zipCode extras, read back through the getters
								// paired above. It is returned with result code 10, then the
								// activity finishes. If no id matches, the screen stays open with
								// no message.
								if(addressId.equalsIgnoreCase(addresses.get(i).getBio())){
									Intent intent = getIntent();
									intent.putExtra("addressId", addresses.get(i).getBio());
									intent.putExtra("title", addresses.get(i).getMobile());
									intent.putExtra("street", addresses.get(i).getCompany());
									intent.putExtra("locality", addresses.get(i).getDepartment());
									intent.putExtra("city", addresses.get(i).getFax());
									intent.putExtra("zipCode", addresses.get(i).getIncome());
									setResult(10, intent);
									finish();
								}
							}
						}
					}
					else{
						Toast.makeText(CreateAddressActivity.this, ""+response.getString("message"), Toast.LENGTH_LONG).show();
					}
					

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	}
	/**
	 * Sends an edit of an existing address. The anonymous task captures params, which is why it is
	 * executed with an empty array.
	 */
	private void updateAddress(final HashMap<String, Object> params) {
		
		AsyncTask<HashMap, Void, ApiResponse> updateAddressTask = new AsyncTask<HashMap, Void, ApiResponse>() {

			@Override
			protected void onPreExecute() {
				progressDialog = new ProgressDialog(CreateAddressActivity.this);
				progressDialog.setMessage("Loading...");
				progressDialog.show();
				progressDialog.setCanceledOnTouchOutside(false);
			}
			@SuppressWarnings("unchecked")
			@Override
			protected ApiResponse doInBackground(
					HashMap... h) {
				// The address id and customer id are passed both as separate arguments and inside
				// params.
				ApiResponse apiResponse =new ApiClient(CreateAddressActivity.this).updateCustomerAddress(getIntent().getExtras()
						.getString("Addresid"), prefs.getString("customerid", ""),params);
				Log.e("resp_uadd", params.toString());
				Log.e("res_address", apiResponse.toString());
				return apiResponse;
			}

			@Override
			protected void onPostExecute(ApiResponse result) {
				super.onPostExecute(result);
				progressDialog.dismiss();
				// Same connection-failure handling as the create task: a code of 10 only shows a
				// toast.
				if(result.code==10){
					Toast.makeText(CreateAddressActivity.this, "Please Check Internet Settings and Try again", Toast.LENGTH_LONG).show();
				}else{
					Log.e("--------", "=-=====" + result.body.toString());
					JSONObject  jsonObject= null;
					try {
						// A body that is not valid JSON leaves jsonObject null, and the reply is
						// then dropped with no message to the user.
						jsonObject = new JSONObject(result.body.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(jsonObject!=null){
						// Defaults to "0", so a reply without a success key goes to the message
						// branch.
						String success="0";
						try {
							success = jsonObject.getString("success");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						if (success.equals("1")) {
								try {
									JSONObject addressObject = new JSONObject(result.body);
									System.out.println("User Address Status>>>"+addressObject.getString("success"));
									if(Integer.parseInt(addressObject.getString("success"))==1){
										// The update reply nests the list one level deeper than
										// the create reply, as an addresses object holding an
										// addresses array. It gives the id under the lowercase key
										// addressid.
										JSONArray addressArrayObject = addressObject.getJSONObject("addresses").getJSONArray("addresses");
										try {
											addressId=addressObject.getString("addressid");
										} catch (JSONException e ) {
											e.printStackTrace();
										}
										Log.e("=----====", "---Alex Morgan----"+addressObject.getJSONObject("addresses").getJSONArray("addresses").toString());
										// Unlike the create path, only the inner addresses object
										// is cached under addr, not the whole reply.
										prefs.edit().putString("addr", addressObject.getJSONObject("addresses").toString()).commit();
										// Same field mapping as in SaveAddressTask; the two must
										// stay identical because the result block reads the values
										// back through the same getters.
										for(int i=0;i<addressArrayObject.length();i++){
											ProfileData profileData = new ProfileData();
											try {
												profileData.setBio(addressArrayObject.getJSONObject(i).getString("address_id"));
											} catch (JSONException e) {
												e.printStackTrace();
											}
											try {
												profileData.setJobTitle(addressArrayObject.getJSONObject(i).getString("country_id"));
											} catch (JSONException e) {
												e.printStackTrace();
											}
											try {
												profileData.setKnownLanguages(addressArrayObject.getJSONObject(i).getString("is_defaultShipping"));
											} catch (JSONException e) {
												e.printStackTrace();
											}
											try {
												profileData.setLocation(addressArrayObject.getJSONObject(i).getString("is_defaultbilling"));
											} catch (JSONException e) {
												e.printStackTrace();
											}
											try {
												profileData.setCompany(addressArrayObject.getJSONObject(i).getString("street"));
											} catch (JSONException e) {
												e.printStackTrace();
											}
											try {
												profileData.setDepartment(addressArrayObject.getJSONObject(i).getString("locality"));
											} catch (JSONException e) {
												e.printStackTrace();
											}
											try {
												profileData.setFax(addressArrayObject.getJSONObject(i).getString("city"));
											} catch (JSONException e) {
												e.printStackTrace();
											}
											try {
												profileData.setEmail(addressArrayObject.getJSONObject(i).getString("region"));
											} catch (JSONException e) {
												e.printStackTrace();
											}
											try {
												profileData.setHobby(addressArrayObject.getJSONObject(i).getString("telephone"));
											} catch (JSONException e) {
												e.printStackTrace();
											}
											try {
												profileData.setIncome(addressArrayObject.getJSONObject(i).getString("postcode"));
											} catch (JSONException e) {
												e.printStackTrace();
											}
											try {
												profileData.setMobile(addressArrayObject.getJSONObject(i).getString("title"));
											} catch (JSONException e) {
												e.printStackTrace();
											}
											try {
												profileData.setNickname(addressArrayObject.getJSONObject(i).getString("parent_id"));
											} catch (JSONException e) {
												e.printStackTrace();
											}
											try {
												profileData.setGender(addressArrayObject.getJSONObject(i).getString("landmark"));
											} catch (JSONException e) {
												e.printStackTrace();
											}
											addresses.add(profileData);
										}
										// Return the updated address to the caller
										if(addresses.size()>0){
											for(int i=0 ; i<addresses.size(); i++){
												// Same matching and return as the create path:
												// result code 10, with the chosen address's fields
												// as extras on the launching intent.
												if(addressId.equalsIgnoreCase(addresses.get(i).getBio())){
													Intent intent = getIntent();
													intent.putExtra("addressId", addresses.get(i).getBio());
													intent.putExtra("title", addresses.get(i).getMobile());
													intent.putExtra("street", addresses.get(i).getCompany());
													intent.putExtra("locality", addresses.get(i).getDepartment());
													intent.putExtra("city", addresses.get(i).getFax());
													intent.putExtra("zipCode", addresses.get(i).getIncome());
													setResult(10, intent);
													finish();
												}
											}
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							
						} else {
							try {
								// Shows the server's message; if that key is absent, the exception
								// is only printed and the user sees nothing.
								Toast.makeText(CreateAddressActivity.this, ""+jsonObject.getString("message"), Toast.LENGTH_LONG).show();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}



			}
		};
		updateAddressTask.execute(new HashMap[0]);
	}
	@Override
	protected void onPause() {
		super.onPause();
		try{
			// Unregistering inside a try keeps onPause from failing if the registration in
			// onResume did not succeed.
			unregisterReceiver(receiver);
		}catch(Exception e){
			e.printStackTrace();
		}
		// app_visibility is false whenever this screen is paused and is set back to true in
		// onResume.
		prefs.edit().putBoolean("app_visibility", false).commit();
	}
	@Override
	protected void onResume(){
		super.onResume();
		try{
			// The receiver only hears broadcasts with the action com.send, and only while the
			// activity is resumed.
			IntentFilter intentFilter = new IntentFilter("com.send");
			registerReceiver(receiver, intentFilter);
		}catch(Exception e){
			e.printStackTrace();
		}
		prefs.edit().putBoolean("app_visibility", true).commit();
	}
	@Override
	protected void onStart() 
	{
		super.onStart();
		// Start and stop reports to Google Analytics are paired across onStart and onStop so the
		// screen's visible time is tracked.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	@Override
	protected void onStop() 
	{
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

}
