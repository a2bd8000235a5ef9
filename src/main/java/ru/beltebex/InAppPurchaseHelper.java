/*
 * Wraps the Google Play in-app billing version 3 service behind a polling interface: callers start
 * an operation, then read its string outcome through getters. StartSetup binds the service and
 * fills setupResult. QueryItemsDetails, QueryPurchases and ConsumeItem run on worker threads, are
 * marked by flagStartAsync/flagEndAsync, and report through queryResult, while details and
 * verified purchases go into lists read by index. PurchaseItem opens the purchase screen, and its
 * outcome reaches PurchaseItemResult through WaitingActivityResult once the hosting activity
 * forwards onActivityResult. The result strings are cleared when an operation starts and filled
 * when it ends.
 */
package ru.beltebex;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

public class InAppPurchaseHelper
{
	final static int RC_REQUEST = 10001; // arbitrary code, must be unique for each request within Activity
	
	/**
	 * Application context taken from the caller in the constructor; used to bind and unbind the
	 * billing service.
	 */
	Context context;
	
	// Is debug logging enabled?
	boolean debugLogEnabled = false;
	String debugTag = "InAppPurchaseHelper";
	
	/**
	 * Set only after the service connects and reports in-app support; StartSetup returns early
	 * while it is true, and dispose clears it.
	 */
	boolean isSetupDone = false;
	/**
	 * Written from service callbacks and worker threads and read by the polling getters, hence
	 * volatile; an empty string means no outcome yet.
	 */
	volatile String setupResult = "";
	volatile String queryResult = "";	
	
	/**
	 * Product ids sent by QueryItemsDetails; null until ClearItemsList creates it.
	 */
	ArrayList<String> itemsList;
	/**
	 * Detail JSON strings returned by getSkuDetails; set to null when a new query starts.
	 */
	ArrayList<String> itemsDetails;
	/**
	 * Verified purchases; PurchaseItem and QueryPurchases each start it over with a fresh list.
	 */
	ArrayList<PurchasedItem> purchasedItems;
	
	ServiceConnection serviceConn;
  IInAppBillingService billingService;
	
	boolean isSubscriptionsSupported = false;
	/**
	 * Only used for logging: a conflicting start is reported but not prevented.
	 */
	boolean asyncInProgress = false;
	String asyncOperation = "";
	String packageName = "";		
	/**
	 * Base64 X.509 RSA public key used for purchase checks; when null or empty, every signature
	 * check passes.
	 */
	String signatureBase64 = null;
	
	/**
	 * Keys of the request and response bundles exchanged with the billing service.
	 */
	public final static String RESPONSE_CODE = "RESPONSE_CODE";
	public final static String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	public final static String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";
	public final static String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public final static String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public final static String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public final static String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public final static String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public final static String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public final static String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public final static String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	public final static String ITEM_TYPE_INAPP = "inapp";
	public final static String ITEM_TYPE_SUBS = "subs";

	/**
	 * Response codes returned by the service; getResponseDesc turns them into text.
	 */
	public final static int BILLING_RESPONSE_RESULT_OK = 0;
	public final static int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public final static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public final static int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public final static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public final static int BILLING_RESPONSE_RESULT_ERROR = 6;
	public final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public final static int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public final static int BILLING_RESPONSE_RESULT_UNKNOWN = 9;

	/**
	 * Indexes a slash-separated table by code, so 5 gives "5:Developer Error"; the table has
	 * entries 0 to 8, so 9 or -1 give "9:Unknown" or "-1:Unknown".
	 */
	public static String getResponseDesc(int code)
	{		
		String[] iabMsgs = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");

		if (code >= 0 && code < iabMsgs.length)
		{
			return iabMsgs[code];
		}
		else
		{
			return String.valueOf(code) + ":Unknown";
		}
	}

	/**
	 * Only stores configuration; StartSetup has to run before any query or purchase.
	 */
	public InAppPurchaseHelper(Context context, String signatureBase64)
	{
		this.context = context.getApplicationContext();
		
		packageName = this.context.getPackageName();

		this.signatureBase64 = signatureBase64;

		logDebug("InAppPurchase helper created.");
	}
	
	/**
	 * Ids added before ClearItemsList are dropped, and duplicates are kept as given.
	 */
	public void AddItemToList(String productId)
	{
		if(itemsList != null)
			itemsList.add(productId);
	}
	
	public void ClearItemsList()
	{
		itemsList = new ArrayList<String>();
	}
	
	/**
	 * Consumes a purchase by its token on a worker thread, leaving "OK" or an error text in
	 * queryResult.
	 */
	void ConsumeItem(final String sku, final String token)
	{
		// A missing token fails at once, without touching the async marker.
		if (token == null || token.equals(""))
		{
			queryResult = "Can't consume " + sku + ". No token.";
			return;
		}

		queryResult = "";
		checkSetupDone("ConsumeItem");
		flagStartAsync("ConsumeItem");

		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
  	  		int response = billingService.consumePurchase(3, packageName, token);

  	  		if (response == BILLING_RESPONSE_RESULT_OK)
					{
  	  			queryResult = "OK";
					}
					else
					{
						queryResult = "Error consuming consuming sku " + sku + ". " + getResponseDesc(response);
					}
				}
        catch (RemoteException e)
				{
        	queryResult = "Remote exception while ConsumeItem";  					
        }

				// Reached after success and after RemoteException, so the marker is released in
				// both cases.
				flagEndAsync();
			}
		}).start();
	}

	public void EnableDebugLogging(boolean enable)
	{
		this.debugLogEnabled = enable;
	}

	/**
	 * Gives the detail JSON at index num, or an empty string for a bad index or when no query has
	 * succeeded.
	 */
	public String GetItemsDetails(int num)
	{
		if(itemsDetails != null && num >= 0 && num  < itemsDetails.size())
			return itemsDetails.get(num);
		
		return "";
	}
	
	public int GetNumberItemsDetails()
	{
		if(itemsDetails == null)
			return 0;
		
		return itemsDetails.size();
	}
	
	public int GetNumberPurchases()
	{
		if(purchasedItems == null)
			return 0;
		
		return purchasedItems.size();
	}
	
	/**
	 * The purchase getters share one index: position i of data, signature and name describe the
	 * same purchase, and name is empty for purchases from PurchaseItem.
	 */
	public String GetPurchaseData(int num)
	{
		if(purchasedItems != null && num >= 0 && num < purchasedItems.size())
			return purchasedItems.get(num).data;
		
		return "";
	}
	
	public String GetPurchaseName(int num)
	{
		if(purchasedItems != null && num >= 0 && num < purchasedItems.size())
			return purchasedItems.get(num).name;
		
		return "";
	}
	
	public String GetPurchaseSignature(int num)
	{
		if(purchasedItems != null && num >= 0 && num < purchasedItems.size())
			return purchasedItems.get(num).signature;
		
		return "";
	}
	
	public String GetQueryResult()
	{
		return queryResult;
	}
	
	/**
	 * Accepts RESPONSE_CODE as Integer or Long; a missing code counts as OK, and any other type
	 * gives BILLING_RESPONSE_RESULT_UNKNOWN.
	 */
	int GetResponseCodeFromBundle(Bundle bundle)
	{
		Object code = bundle.get(RESPONSE_CODE);
		
		if (code == null)
		{
			logDebug("Bundle with null response code, assuming OK (known issue)");

			return BILLING_RESPONSE_RESULT_OK;
		}
		else if (code instanceof Integer)
		{
			return ((Integer) code).intValue();			
		}
		else if (code instanceof Long)
		{
			return (int) ((Long) code).longValue();
		}
		else
		{
			logError("Unexpected type for bundle response code.");
			logError(code.getClass().getName());

			return BILLING_RESPONSE_RESULT_UNKNOWN;
		}
	}
	
	/**
	 * Same conversion as GetResponseCodeFromBundle, applied to the result intent's extras, which
	 * must be present.
	 */
	int GetResponseCodeFromIntent(Intent intent)
	{
		Object code = intent.getExtras().get(RESPONSE_CODE);
		
		if (code == null)
		{
			logError("Intent with no response code, assuming OK (known issue)");

			return BILLING_RESPONSE_RESULT_OK;
		}
		else if (code instanceof Integer)
		{
			return ((Integer) code).intValue();			
		}
		else if (code instanceof Long)
		{
			return (int) ((Long) code).longValue();
		}
		else
		{
			logError("Unexpected type for intent response code.");
			logError(code.getClass().getName());

			return BILLING_RESPONSE_RESULT_UNKNOWN;
		}		
	}
	
	public String GetSetupResult()
	{
		return setupResult;
	}	
	
	/**
	 * Runs on the calling thread: gets a buy intent from the service, registers a result listener,
	 * then starts the Play purchase screen with RC_REQUEST. Failures to get or launch the intent
	 * show in queryResult at once; otherwise the outcome arrives later through PurchaseItemResult.
	 */
	public void PurchaseItem(final Activity activity, final String productId, final String inAppId)
	{
		queryResult = "";
		// Cleared so the purchase getters afterwards reflect only this purchase.
		purchasedItems = new ArrayList<PurchasedItem>();
		checkSetupDone("PurchaseItem");

		try
		{
			Bundle buyIntentBundle = billingService.getBuyIntent(3, packageName, productId, ITEM_TYPE_INAPP, inAppId);
			
			int response = GetResponseCodeFromBundle(buyIntentBundle);

			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				queryResult = "Unable to buy item " + getResponseDesc(response);
				return;
			}

			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			
			// Claims only RC_REQUEST results; returning false for others lets the activity pass
			// them on.
			WaitingActivityResult.HandleActivityResultListener onResult = new WaitingActivityResult.HandleActivityResultListener()
			{
				public boolean onActivityResult(int requestCode, int resultCode, Intent data)
				{
					if(requestCode != InAppPurchaseHelper.RC_REQUEST)
						return false;
					
					InAppPurchaseHelper.this.PurchaseItemResult(resultCode, data);
					
					return true;
				}
			};
			
			// Registered before the launch so the listener is in place when the purchase screen
			// returns.
			WaitingActivityResult.SetActivityResultHandler(onResult);
			
      // An empty fill-in intent with zero flag values leaves the pending intent as the service
      // built it.
      activity.startIntentSenderForResult(pendingIntent.getIntentSender(), RC_REQUEST, new Intent(), 0, 0, 0);			
		}
		catch (IntentSender.SendIntentException e)
		{
			queryResult = "SendIntentException while launching purchase flow for sku " + productId;
		}
		catch (RemoteException e)
		{
			queryResult = "RemoteException while launching purchase flow for sku " + productId;
		}
	}
	
	/**
	 * Maps the activity result and billing response to queryResult: "OK", with the purchase added,
	 * only when both report OK and the signature verifies; "CANCEL" when the service reports a
	 * user cancel; descriptive text otherwise.
	 */
	void PurchaseItemResult(int resultCode, Intent intent)
	{
		checkSetupDone("handleActivityResult");

		if (intent == null)
		{
			queryResult = "Null data in IAB result";
			return;
		}

		int responseCode = GetResponseCodeFromIntent(intent);

		if (resultCode == Activity.RESULT_OK)
		{
			if (responseCode == BILLING_RESPONSE_RESULT_OK)
			{
				String purchaseData = intent.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
				String dataSignature = intent.getStringExtra(RESPONSE_INAPP_SIGNATURE);

				if (purchaseData == null || dataSignature == null)
				{
					queryResult = "IAB returned null purchaseData or signature";
				}
				else if (!verifyPurchaseSignature(purchaseData, dataSignature))
				{
					queryResult = "Purchase signature verification failed.";
				}
				else
				{
					purchasedItems.add(new PurchasedItem(purchaseData, dataSignature, ""));
					queryResult = "OK";
				}
			}
			else if (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED)
			{
				queryResult = "CANCEL";
			}
			else
			{
				queryResult = "Problem purchashing item." + getResponseDesc(responseCode);
			}
		}
		else if (resultCode == Activity.RESULT_CANCELED)
		{
			queryResult = "Purchase canceled - Response: " + getResponseDesc(responseCode);
		}
		else
		{
			queryResult = "Purchase failed. Result code: " + getResponseDesc(responseCode);
		}
	}

	/**
	 * Requests details for every id in itemsList on a worker thread; on success itemsDetails holds
	 * the returned detail strings and queryResult becomes "OK".
	 */
	public void QueryItemsDetails()
	{
		if ((itemsList == null) || (itemsList.size() == 0))
		{
			queryResult = "empty items list";
			return;
		}

		queryResult = "";
		// Nulled so a failed query leaves GetNumberItemsDetails at 0 instead of showing stale
		// details.
		itemsDetails = null;
		checkSetupDone("QueryItemsDetails");
		flagStartAsync("QueryItemsDetails");
		
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				 {
					Bundle querySkus = new Bundle();
	        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, itemsList);
					
					Bundle skuDetails = billingService.getSkuDetails(3, packageName, ITEM_TYPE_INAPP, querySkus);
					
					// A reply without the detail list is a failure; if its code still says OK, it
					// is reported as a malformed reply.
					if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST))
					{
						int response = GetResponseCodeFromBundle(skuDetails);

						if (response != BILLING_RESPONSE_RESULT_OK)
						{
							queryResult = "getSkuDetails() failed: " + getResponseDesc(response);
						}
						else
						{
							queryResult = "getSkuDetails() returned a bundle with neither an error nor a detail list.";
						}
					}
					else
					{
						itemsDetails = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);					

						queryResult = "OK";
					}
        }
				catch (RemoteException e)
				{
        	queryResult = "Remote exception while QueryItemsDetails";
        }

				flagEndAsync();
			}
		}).start();
	}

	/**
	 * Collects owned in-app purchases on a worker thread, page by page through continuation
	 * tokens, keeping only entries whose signature verifies.
	 */
	public void QueryPurchases()
	{
		queryResult = "";
		purchasedItems = new ArrayList<PurchasedItem>();
		checkSetupDone("QueryPurchases");
		flagStartAsync("QueryPurchases");
		
		new Thread(new Runnable()
		{
			public void run()
			{				
				String continueToken = null;
				
				do
				{
					Bundle ownedItems;
					
					try
					{
						ownedItems = billingService.getPurchases(3, packageName, ITEM_TYPE_INAPP, continueToken);						
					}
					catch (RemoteException e)
					{
						queryResult = "Remote exception while QueryPurchases";
						// Each early return releases the marker itself, because the normal end
						// after the loop is skipped.
						flagEndAsync();
						return;
					}
					
					int response = GetResponseCodeFromBundle(ownedItems);

					if (response != BILLING_RESPONSE_RESULT_OK)
					{
						queryResult = "Failed: " + getResponseDesc(response);
						flagEndAsync();
						return;
					}

					if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST) || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST) || !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST))
					{
						queryResult = "Bundle returned from getPurchases() doesn't contain required fields.";
						flagEndAsync();
						return;
					}
			
					ArrayList<String> ownedSkus = ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
					ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
					ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

					// The three lists are parallel: index i in each describes the same purchase.
					for (int itemIndex = 0; itemIndex < purchaseDataList.size(); itemIndex++)
					{
						String purchaseData = purchaseDataList.get(itemIndex);
						String signature = signatureList.get(itemIndex);
						String sku = ownedSkus.get(itemIndex);

						// A failed check skips only that entry; the query still ends with "OK".
						if (!verifyPurchaseSignature(purchaseData, signature))
						{
							logError("Purchase signature verification failed for sku " + sku);
							continue;
						}
					
						purchasedItems.add(new PurchasedItem(purchaseData, signature, sku));
					}
			
					// A null or empty token ends the loop; otherwise the next page is requested
					// with it.
					continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
			
				queryResult = "OK";
				flagEndAsync();
			}
		}).start();			
	}
	
	/**
	 * Binds the billing service asynchronously; setupResult is filled when onServiceConnected
	 * runs, or at once when no service answers the bind intent. Does nothing once setup has
	 * succeeded.
	 */
	public void StartSetup()
	{
		if(isSetupDone)
			return;
		
		setupResult = "";
		logDebug("Starting in-app billing setup.");

		serviceConn = new ServiceConnection()
		{
		  @Override
		  public void onServiceConnected(ComponentName name, IBinder service)
			{
		  	logDebug("Billing service connected.");
		  	billingService = IInAppBillingService.Stub.asInterface(service);

				try
				{
					logDebug("Checking for in-app billing 3 support.");

                    // check for in-app billing v3 support
                    int response = billingService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);

		            // Without in-app support isSetupDone stays false.
		            if (response != BILLING_RESPONSE_RESULT_OK)
					{
		            	setupResult = "Error checking for billing v3 support.";

		                // if in-app purchases aren't supported, neither are subscriptions. 
		                isSubscriptionsSupported = false;
		                return;
		            }
		
		            logDebug("In-app billing version 3 supported for " + packageName);
		
                    // check for v3 subscriptions support
                    response = billingService.isBillingSupported(3, packageName, ITEM_TYPE_SUBS);

		            if (response == BILLING_RESPONSE_RESULT_OK)
					{
		                logDebug("Subscriptions AVAILABLE.");
		                isSubscriptionsSupported = true;
		            }
					else
					{
		                logDebug("Subscriptions NOT AVAILABLE. Response: " + response);
		            }
		
		            // Set before setupResult becomes "OK", so a caller that sees "OK" also finds
		            // the helper set up.
		            isSetupDone = true;
                }
                catch (RemoteException e)
				{
                    setupResult = "RemoteException while setting up in-app billing.";
                    return;
                }
			
          setupResult = "OK";
		  }

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				logDebug("Billing service disconnected.");
				billingService = null;
				setupResult = "Billing service disconnected";
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		List<ResolveInfo> list = context.getPackageManager().queryIntentServices(serviceIntent, 0);

		// The bind happens only when the package manager finds a service for the intent.
		if (!list.isEmpty())
		{
			context.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
		}
		else
		{
			setupResult = "Billing service unavailable on device.";
		}
	}
	
	/**
	 * Only logs an error; the operation goes on with whatever billingService holds.
	 */
	void checkSetupDone(String operation)
	{
        if (!isSetupDone)
		{
			logError("Illegal state for operation (" + operation + "): InAppPurchase helper is not set up.");
		}
    }
	
	/**
	 * Unbinds and drops the service; clearing isSetupDone lets StartSetup run again.
	 */
	public void dispose()
	{
		logDebug("Disposing.");
		isSetupDone = false;
		
		if(serviceConn != null)
		{
			logDebug("Unbinding from service.");
			
			if (context != null)
				context.unbindService(serviceConn);
			
			serviceConn = null;
			billingService = null;
		}
	}

	/**
	 * Clears the running marker; worker threads call it when their operation ends.
	 */
	void flagEndAsync()
	{
		logDebug("Ending async operation: " + asyncOperation);
		asyncOperation = "";
		asyncInProgress = false;
	}
	
	/**
	 * Marks one operation as running; if another is already marked, it only logs and keeps the
	 * first name, and the caller carries on.
	 */
	void flagStartAsync(String operation)
	{
		if (asyncInProgress)
		{
			logError("Can't start async operation (" + operation + ") because another async operation(" + asyncOperation + ") is in progress.");
		}
		else
		{
			asyncOperation = operation;
			asyncInProgress = true;
			logDebug("Starting async operation: " + operation);
		}
	}
	
	void logDebug(String message)
	{
        if (debugLogEnabled)
		{
            Log.d(debugTag, message);
        }
    }
	
	void logError(String message)
	{
        Log.e(debugTag, "In-app billing error: " + message);
    }

	/**
	 * Checks a SHA1withRSA signature of the UTF-8 purchase JSON against the configured key. An
	 * empty key passes everything; a null purchase, an empty signature or any decoding or crypto
	 * exception fails.
	 */
	private boolean verifyPurchaseSignature(String purchaseData, String dataSignature)
	{
		if (TextUtils.isEmpty(signatureBase64))
			return true;

		if (purchaseData == null || TextUtils.isEmpty(dataSignature))
			return false;

		try
		{
			// The key is decoded and parsed again on every call.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(purchaseData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(dataSignature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			logError("Unable to verify purchase signature: " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * One purchase: the raw purchase JSON, its Base64 signature and its sku.
	 */
	class PurchasedItem
	{
		public String data;
		public String signature;
		public String name;
		
		public PurchasedItem(String data, String signature, String name)
		{
			this.data = data;
			this.signature = signature;
			this.name = name;
		}
	}
}
