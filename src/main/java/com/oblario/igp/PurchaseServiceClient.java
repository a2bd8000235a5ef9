/*
 * Runs as a started Android service that binds to the in-game purchase service, sends it one
 * purchase request and handles the replies. onStartCommand or bind stores the first request in the
 * connection object. onServiceConnected then builds the outgoing messenger from the binder and a
 * reply messenger around a PurchaseMessageHandler, and sends that stored request. A reply with
 * code 2 is checked by the verifier, which was built with the same random nonce that every request
 * carries, and then handed to Helper.OnGrantMessage. Codes 3 and 7 record a result, stop the
 * service and unbind.
 */
package com.oblario.igp;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.security.SecureRandom;

import ru.beltebex.oblaRioIGP.GameSettings;
import ru.beltebex.oblaRioIGP.Helper;

public class PurchaseServiceClient extends Service
{
	private static final String TAG = "PurchaseServiceClient";
	/**
	 * Drawn once per instance from SecureRandom and shared with the verifier, so a reply's item
	 * data must carry this value back to pass verifyNonce.
	 */
	private int _nonce;
	private RedemptionRequestVerifier _verifier;


  /**
   * Constructor the platform uses to create the service; _context stays unset until onStartCommand
   * assigns it.
   */
  public PurchaseServiceClient()
  {
    _nonce = new SecureRandom().nextInt();
    _verifier = new RedemptionRequestVerifier(_nonce);
  }

  /**
   * For use outside the service lifecycle, where the given context is used for starting, binding
   * and unbinding.
   */
  public PurchaseServiceClient(Context context)
  {
    _context = context;
    _nonce = new SecureRandom().nextInt();
    _verifier = new RedemptionRequestVerifier (_nonce);
  }

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returns null, so nothing can bind to this service; it only acts as a client of the
		// purchase service.
		return null;
	}

	/**
	 * firstMessage must be set before bindService is called, because onServiceConnected sends it
	 * without checking it for null.
	 */
	private class PurchaseServiceConnection implements ServiceConnection
	{
		public Message firstMessage;
		public boolean boundToService;
		private Context _context;
		private PurchaseServiceClient _client;


	  public PurchaseServiceConnection(Context context, PurchaseServiceClient client)
	  {
	    _context = context;
      _client = client;
	  }

		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			Log.d(TAG, "Connected!");
			// Both messengers are created only here, so _serviceMessenger is null until the first
			// connection and again after a disconnect.
			_serviceMessenger = new Messenger(binder);
			_handlerMessenger = new Messenger(new PurchaseMessageHandler(_context, _client));
			sendMessage(firstMessage);
		}

		public void onServiceDisconnected(ComponentName name)
		{
			Log.d(TAG, "Disconnected!");
			// With boundToService cleared, the next bind call goes through bindService again
			// instead of sending on the dead messenger.
			_serviceMessenger = null;
			boundToService = false;
		}

		public void sendMessage(Message message)
		{
		  // Bound status is set when a message is sent, not when the connection opens, so isBound
		  // stays false until the first request has gone out.
		  boundToService = true;
			// createMessage may have run before the handler messenger existed, so replyTo is
			// reassigned here to make sure replies reach the handler.
			message.replyTo = _handlerMessenger;
			try
			{
				_serviceMessenger.send(message);
			}
			catch (RemoteException re)
			{
				Log.e(TAG, "Failed to send message", re);
			}
		}
	}
	private Messenger _serviceMessenger;
	private PurchaseServiceConnection _serviceConnection;
	private Messenger _handlerMessenger;
	private Context _context;


  public int onStartCommand(Intent intent, int flags, int startId)
  {
    //handles the start request sent by PurchaseServiceReceiver
    _serviceConnection = new PurchaseServiceConnection(this, this);
    // The service is its own context for binding, so unbind later uses the same context that
    // bound.
    _context = this;

    String itemName =  intent.getStringExtra("com.oblario.igp.i");
    // Message id 5 is used on this start path; because firstMessage is already set, bind will not
    // replace it with an id 1 request.
    _serviceConnection.firstMessage = createMessage(5, itemName, "unknown_user");
    Log.d(TAG, "onStartCommand, Service has started with item name " + itemName);

    bind(itemName, "unknown_user");
    return super.onStartCommand(intent, flags, startId);
  }

	public void unbind()
	{
		if (_serviceConnection != null)
		{
		  // unbindService needs the same connection object that was passed to bindService.
		  this._context.unbindService(_serviceConnection);
		  _serviceConnection.boundToService = false;
			_serviceConnection = null;
		}
	}

	public boolean IsConnected()
	{
	  // True as soon as a connection object exists, even before the service has connected; isBound
	  // is stricter.
	  return _serviceConnection != null;
	}

	private Message createMessage(int messageId, String itemName, String userId)
	{
		// Message.obtain takes a message from the shared pool, and getData creates an empty bundle
		// when the message has none.
		Message msg = Message.obtain(null, messageId);
		Bundle data = msg.getData();
		data.putInt("com.oblario.igp.version", 1);
		data.putString("com.oblario.igp.pn", "samplevexpartner");
		data.putString("com.oblario.igp.sn", "samplevexsite");
		data.putString("com.oblario.igp.gn", "sampleandroidgame");
		data.putString("com.oblario.igp.i", itemName);
		data.putString("com.oblario.igp.uid", userId);
		data.putLong("com.oblario.igp.nonce", _nonce);
		data.putBoolean("com.oblario.igp.signature", false);
		// May still be null before the first connection; sendMessage sets it again.
		msg.replyTo = _handlerMessenger;
		return msg;
	}

  public boolean bind (String itemName, String userId)
  {
    boolean ok = true;
    if (!isBound())
    {
      Log.d(TAG, "bind() called and client is not currently bound to service");
      if (_context == null) {
        _context = this.getApplicationContext();
      }
      if (_serviceConnection == null)
      {
        _serviceConnection = new PurchaseServiceConnection(_context, this);
      }
      // Only the first request is kept for the connection callback; later bind calls with a
      // different item do not change it while it is unsent.
      if (_serviceConnection.firstMessage == null) {
        _serviceConnection.firstMessage = createMessage(1, itemName, userId);
      }

      Intent intent = new Intent("com.oblario.igp.InGamePurchaseService.BIND");
      // Starting the service before binding keeps it running after the binding is released.
      _context.startService(intent);

      ok = _context.bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE);
      if (!ok)
      {
        Log.e(TAG, "Failed to bind to service");
        // Clears the connection so the next bind starts from a fresh connection object.
        unbind();
      }
    } else
    {
      Log.d(TAG, "bind() called and client is already bound to service");
      // Already connected, so the request is sent directly with id 1.
      Message msg = createMessage(1, itemName, userId);

      try {
        _serviceMessenger.send(msg);
      } catch (RemoteException e) {
        // The service died during the call.
        Log.e(TAG, "We were bound, but the process died as we called it");
        ok = false;
      }
    }
    return ok;
  }

	public boolean isBound()
	{
		return _serviceConnection != null && _serviceConnection.boundToService;
	}

  private class PurchaseMessageHandler extends Handler
  {
    private PurchaseServiceClient _client;
    private Context _context;

    public PurchaseMessageHandler(Context context, PurchaseServiceClient client)
    {
      _context = context;
      _client = client;
    }

    /**
     * The nonce check runs first and the signature check only when GameSettings.USE_SIGNATURES is
     * set; each failure answers with error code 6 and returns without granting anything.
     */
    private void confirmPurchase(Message message)
    {
      Bundle data = message.getData();
      String itemData = data.getString("com.oblario.igp.item_data");
      String signature = data.getString("com.oblario.igp.signature");
      String transactionId = data.getString("com.oblario.igp.transaction_id");
      Log.d(TAG, "Confirm purchase, transaction ID: " + transactionId);

      if (!_verifier.verifyNonce(itemData))
      {
        sendErrorMessage(message, "Invalid nonce");
        return;
      }
      if (GameSettings.USE_SIGNATURES && !_verifier.verifySignature(itemData, signature))
      {
        sendErrorMessage(message, "Invalid signature");
        return;
      }

      Helper.OnGrantMessage(message, _client);
    }

    @Override
    public void handleMessage(Message message)
    {
      Log.d(TAG, "Received message from purchase service: " + message.what);

      switch (message.what)
      {
        case 2:
          confirmPurchase(message);
          break;

        case 3:
          Log.i(TAG, "Purchase cancelled - shutting down game service");
          Helper.SetLastPurchaseResult(1, _client);
          // stopSelf and unbind act on the enclosing service, ending both the service and its
          // binding.
          stopSelf();
          unbind();
          break;

        case 7:
          Log.e(TAG, "Received invalid request message from purchase service!");
          Helper.SetLastPurchaseResult(2, _client);
          stopSelf();
          unbind();
          break;

        default:
          Log.e(TAG, "Unexpected message from purchase service: " + message.what);
          break;
      }
    }
  }

	private static void sendErrorMessage(Message originatingMessage, String error)
	{
		// Code 6 is the error reply checked for in confirmPurchase failures.
		sendMessageToGamesApp(originatingMessage, 6, error);
	}

	/**
	 * Replies through the originating message's replyTo; with no replyTo nothing is sent, and
	 * error text is attached only when it is non-null.
	 */
	public static void sendMessageToGamesApp(Message originatingMessage, int message, String error)
	{
	  if (originatingMessage.replyTo != null)
		{
			Log.d(TAG, "Sending item redemption confirmation message");
			Message confirmationMessage = Message.obtain(null, message);

			if (error != null)
			{
				Bundle data = new Bundle();
				data.putString("com.oblario.igp.error_text", error);
				confirmationMessage.setData(data);
			}

			try
			{
				originatingMessage.replyTo.send(confirmationMessage);
			}
			catch (RemoteException re)
			{
				Log.e(TAG, "Failed to send item redemption confirmation message: " + re.getMessage());
			}
		}
		else
		{
			Log.e(TAG, "No replyTo, so we can't send the message back to the purchase activity");
		}
	}

	public static void startService(Context context, String itemKey)
	{
		Intent itemConfirmationIntent = new Intent();
		// Starts the class named by GameSettings.ITEM_GRANTER, passing the item key under the same
		// extra that onStartCommand reads.
		itemConfirmationIntent.setClass(context, GameSettings.ITEM_GRANTER);
		itemConfirmationIntent.putExtra("com.oblario.igp.i", itemKey);
		context.startService(itemConfirmationIntent);
	}

}
