/*
 * Background service that fetches the diagnostics list for the saved city and caches the raw JSON
 * reply in shared preferences. onHandleIntent reads the city id and starts an async task; its
 * background step posts the request, and its post-execute step parses the reply with Gson and
 * decides whether to store it.
 */
package com.lantenor.services;

import android.app.IntentService;
import android.content.Intent;

import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.WebCommunicator;
import com.jalribex.lib_project.custom.MyAsyncTask;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lantenor.beans.BeanSearchedTest;

public class GetAllTestService extends IntentService
{
	BeanSearchedTest beanSearchedTest;
	public GetAllTestService(String name)
	{
		super(name);
	}
	
	public GetAllTestService()
	{
		this("");
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Uses city id "1" when none has been saved.
		String cityId = CommonUtil.getSharePreferenceString(this, "SHARE_CITY_ID", "1");
		new GetSearchResult().executeContent("key","","id_location",cityId);
	}

	private class GetSearchResult extends MyAsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			// Returned when the POST throws; its "fail" status keeps it from being cached.
			String jsonStr="{\"message\":\"No response from server, Please try again or try after some time\",\"status\":\"fail\"}";
		  	try
		{
				jsonStr=	WebCommunicator.setHttpPOSTCall("http://app.example:1000/Services1/index.php/getDiagnostics",params
				);

		}
		catch(Exception e)
		{

		}
				return jsonStr;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			Gson gson = new Gson();
		try{
			beanSearchedTest = gson.fromJson(result, BeanSearchedTest.class);

		}catch (JsonSyntaxException jse){
			jse.printStackTrace();
			beanSearchedTest = null;
		}
			// Caches only a parsed reply whose status equals "ok" ignoring case and whose array
			// has at least one element.
			if(null != beanSearchedTest && null != beanSearchedTest.getStatus() && beanSearchedTest.getStatus().equalsIgnoreCase("ok") && beanSearchedTest.getJsonArray().size() >0)
			{
				String lastTest = CommonUtil.getSharePreferenceString(getApplicationContext(), "SHARE_ALL_TEST", "");
				
				// Skips the write when the stored text already matches, ignoring case.
				if(!lastTest.equalsIgnoreCase(result))
				{
					CommonUtil.setSharePreferenceString(getApplicationContext(), "SHARE_ALL_TEST", result);
				}
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
	}
}
