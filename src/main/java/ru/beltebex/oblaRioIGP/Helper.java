/*
 * Bridges a game to the purchase service through static state. Purchase lazily creates one shared
 * client and binds it. Grants arriving through OnGrantMessage are queued, and GetItemData,
 * ConfirmPurshase and DeclinePurshase each act on the oldest queued grant. The two replies also
 * release that grant's client once no queued grant still refers to it.
 */
package ru.beltebex.oblaRioIGP;

import android.app.Activity;
import android.os.Message;
import android.util.Log;

import com.oblario.igp.PurchaseServiceClient;

import java.util.ArrayList;

public class Helper 
{
	static class GrantMessage
	{
		public Message message;
		public PurchaseServiceClient client;
	}
	
	private static PurchaseServiceClient client;
	
	private static int lastPurchaseResult = 0;
	
	/**
	 * Oldest grant first: index 0 is the grant the game is currently answering.
	 */
	private static final ArrayList<GrantMessage> receivedGrantMessages = new ArrayList<GrantMessage>(); 
	
	public static void ConfirmPurshase()
	{
		if(receivedGrantMessages.size() != 0)
		{
			GrantMessage message = receivedGrantMessages.get(0);
			
			// Removed before FindClient, so the grant being answered does not keep its own client
			// alive.
			receivedGrantMessages.remove(message);
			
			// 4: grant succeeded
			PurchaseServiceClient.sendMessageToGamesApp(message.message, 4, null);
			
			// With two queued grants from one client, the first reply leaves it bound and the
			// second stops and unbinds it.
			if(!FindClient(message.client))
			{
				message.client.stopSelf();
				
				message.client.unbind();
			}
		}
	}
	
	public static void DeclinePurshase(String errorData)
	{
		if(receivedGrantMessages.size() != 0)
		{
			GrantMessage message = receivedGrantMessages.get(0);
			
			receivedGrantMessages.remove(message);
			
			// 6: grant failed
			PurchaseServiceClient.sendMessageToGamesApp(message.message, 6, errorData);

			if(!FindClient(message.client))
			{
				message.client.stopSelf();
				
				message.client.unbind();
			}
		}
	}
	
	/**
	 * Matches by reference, not by equals.
	 */
	private static boolean FindClient(PurchaseServiceClient c)
	{
		boolean isFind = false;
		
		for(int i = 0; i < receivedGrantMessages.size(); ++i)
		{
			if(receivedGrantMessages.get(i).client == c)
			{
				isFind = true;
				
				break;
			}
		}
		
		return isFind;
	}
	
	public static void Finish()
	{
		// The reference is kept after unbinding, so the next Purchase call reuses this client.
		if(client != null)
		{
			client.unbind();
		}
	}
	
	public static String GetItemData()
	{
		String res = null;
		
		if(receivedGrantMessages.size() != 0)
		{
			res = receivedGrantMessages.get(0).message.getData().getString(
					"com.oblario.igp.item_data");
		}
		
		return res;
	}
	
	public static int GetLastPurchaseResult()
	{
		return lastPurchaseResult;
	}
	
	public static boolean IsProcessing()
	{
		return (client != null && client.IsConnected()) 
			|| receivedGrantMessages.size()  != 0;
	}
	
	public static void OnGrantMessage(Message m, PurchaseServiceClient c)
	{
		// Resets the result to 0 only when c is the shared client.
		SetLastPurchaseResult(0, c);
		
		GrantMessage message = new GrantMessage();
		
		// The handler recycles m when it returns, so the grant keeps a copy.
		message.message = Message.obtain(m);
		
		message.client = c;
		
		receivedGrantMessages.add(message);
	}
	
	public static boolean Purchase(Activity a, String itemUrl, String encryptCode)
	{
		if(client == null)
		{
			// Created once from the first Activity passed; later calls ignore their Activity
			// argument.
			client = new PurchaseServiceClient(a);
		}
		
		return client.bind(itemUrl, encryptCode);
	}
	
	public static void SetLastPurchaseResult(int code, PurchaseServiceClient c)
	{
		Log.d("Helper", "Result: " + c.hashCode() + " " + (client != null ? client.hashCode() : 0) + " " + code);
		
		// Results from any other client are only logged.
		if(c == client)
		{
			Log.d("Helper", "Set Result: " + code);
			
			lastPurchaseResult = code;
		}
	}
}
