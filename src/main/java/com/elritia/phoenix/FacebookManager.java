/*
 * Connects the Facebook SDK to native game code for sign-in, wall shares, friend invites, friend
 * lists and profile pictures. Sign-in runs as a chain of callbacks. openActiveSession leads to
 * mSessionCallback, which checks the user_friends permission and calls startSession; that sends
 * the me request, and mMeCallback then sends the friends request. SDK callbacks and a worker
 * thread park friend lists, invite ids and finished images in fields or concurrent queues, and
 * these reach native code only when the main loop calls update(). nativeSignedIn and
 * nativeProcessMe are called straight from the callbacks instead. sharePost and invite do nothing
 * until create() has built the UiLifecycleHelper that isSupported() checks and the lifecycle
 * methods forward to.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FacebookManager
{
	/**
	 * With DEBUG false, logMsg prints nothing; set it to true to send the trace messages to
	 * standard output.
	 */
	private static final boolean DEBUG = false;
	private static void logMsg(String pMsg) { if (DEBUG) { System.out.println(pMsg); } };

	private static FacebookManager sInstance = null;
	
	/**
	 * Builds the instance on the first call. The constructor calls the native nativeInit, so the
	 * native library has to be loaded before the first call.
	 */
	public static FacebookManager getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new FacebookManager();
		}
		return sInstance;
	}

	/**
	 * Carries one picture request from requestProfileImage, through the worker thread, to
	 * update(). bitmap is filled by the worker and is left null when the download or decode fails.
	 */
	private class ImageRequest
	{
		public String userID = null;
		public Bitmap bitmap = null;
		/**
		 * Stays -1 until requestProfileImage assigns the next id.
		 */
		public int requestID = -1;
		
		public int width = 0;
		public int height = 0;
	}


	private FacebookManager()
	{
		// Concurrent queues, because the worker thread polls the requested queue and offers to the
		// pending queue while the update() caller offers and polls on the other ends.
		mRequestedImageQueue = new ConcurrentLinkedQueue<ImageRequest>();
		mPendingImageQueue = new ConcurrentLinkedQueue<ImageRequest>();

		nativeInit();
	}
	
	// Query if the service is supported by this plugin.
	public boolean isSupported()
	{
		logMsg("FacebookManager.isSupported()");
		// True only after create() has built the helper without an exception.
		return mUIHelper != null;
	}

	// Sign In.
	public void signIn()
	{
		logMsg("FacebookManager.signIn()");
		// Goes ahead when the helper is missing, or when there is neither a signed-in user nor a
		// sign-in under way. For example, a signed-in user makes this call a no-op. mSigningIn is
		// set before posting, so a second call made before the callbacks run is ignored.
		if ( (isSupported() == false) ||
			 ( (isSignedIn() == false) &&
			   (isSigningIn() == false) ) )
		{
			mSigningIn = true;
			DCCore.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						// Passing true allows the login UI; every state change arrives in
						// mSessionCallback.
						Session.openActiveSession(DCCore.getInstance().getActivity(), true, mSessionCallback);
					}
				});
		}
	}
	
	// Sign In without showing the login UI.
	public void autoSignIn()
	{
		logMsg("FacebookManager.autoSignIn()");
		if ( (isSupported() == false) ||
			 ( (isSignedIn() == false) &&
			   (isSigningIn() == false) ) )
		{		
			DCCore.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						// Same path as signIn but with false for the login UI, and mSigningIn is
						// left unchanged.
						Session.openActiveSession(DCCore.getInstance().getActivity(), false, mSessionCallback);
					}
				});
		}
	}

	// Sign out the current user.
	public void signOut()
	{
		logMsg("FacebookManager.signOut()");
		// Runs whenever the helper is missing, even with no session. Only a session that is
		// still there is closed.
		if ( (isSupported() == false) ||
			 (isSignedIn() == true) )
		{
			DCCore.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						// The session and user are cleared inside the posted runnable, so
						// isSignedIn() keeps returning true until the UI thread has run it.
						if (mActiveSession != null)
						{
							mActiveSession.close();
						}
						mActiveSession = null;
						mActiveUser = null;
					}
				});
		}
	}

	// Query if a user is signed in.
	public boolean isSignedIn()
	{
		logMsg("FacebookManager.isSignedIn()");
		// Needs both values. Between startSession and mMeCallback the session is set but the user
		// is still null, so this reports false.
		return mActiveSession != null && mActiveUser != null;
	}

	public boolean isFacebookAppAvailable()
	{
		Activity activity = DCCore.getInstance().getActivity();
		
		// True when the SDK can present its share dialog with the photo feature for the current
		// activity.
		return FacebookDialog.canPresentShareDialog(activity, FacebookDialog.ShareDialogFeature.PHOTOS);
	}

	// Query if the user is in the process of signing in.
	public boolean isSigningIn()
	{
		logMsg("FacebookManager.isSigningIn()");
		return mSigningIn;
	}
	
	// Query the current user's display name.
	public String getCurrentUserDisplayName()
	{
		logMsg("FacebookManager.getCurrentUserDisplayName()");		
		return mActiveUser != null ? mActiveUser.getName() : null;
	}
	
	// Query the current user's ID.
	public String getCurrentUserID()
	{
		logMsg("FacebookManager.getCurrentUserID()");
		return mActiveUser != null ? mActiveUser.getId() : null;
	}

	// Post a share to the user's wall.
	public void sharePost( String pName, String pLink,
						   String pCaption, String pPicture,
						   String pDescription )
	{
		logMsg("FacebookManager.sharePost("+pName+", "+pLink+", "+pCaption+", "+pPicture+", "+pDescription+")");
		if (isSupported())
		{
			final Activity activity = DCCore.getInstance().getActivity();
			// Uses the native share dialog when the SDK can present one, and otherwise falls back
			// to the web feed dialog. In both branches, null arguments are simply left out.
			if (FacebookDialog.canPresentShareDialog(activity,
                    FacebookDialog.ShareDialogFeature.SHARE_DIALOG))
			{
				final FacebookDialog.ShareDialogBuilder builder;

				builder = new FacebookDialog.ShareDialogBuilder(DCCore.getInstance().getActivity());
				if (pName != null)
					builder.setName(pName);
				if (pLink != null)
					builder.setLink(pLink);
				if (pCaption != null)
					builder.setCaption(pCaption);
				if (pPicture != null)
					builder.setPicture(pPicture);
				if (pDescription != null)
					builder.setDescription(pDescription);

				DCCore.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							FacebookDialog dialog = builder.build();
							// Tracking the pending call lets its result come back through
							// activityResult to mDialogCallback.
							mUIHelper.trackPendingDialogCall(dialog.present());
						}
					});
			}
			else
			{
				final Bundle params;
				
				params = new Bundle();
				if (pName != null)
					params.putString("name", pName);
				if (pLink != null)
					params.putString("link", pLink);
				if (pCaption != null)
					params.putString("caption", pCaption);
				if (pPicture != null)
					params.putString("picture", pPicture);
				if (pDescription != null)
					params.putString("description", pDescription);
			
				DCCore.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							// This dialog takes Session.getActiveSession() rather than
							// mActiveSession.
							WebDialog.FeedDialogBuilder builder = new WebDialog.FeedDialogBuilder(activity,
																								  Session.getActiveSession(),
																								  params);            
							
							WebDialog dialog = builder.build();
							dialog.show();						
						}
					});
			}
		}
	}

	// Invite users to the game.
	public void invite( String pMessage, String pTitle )
	{
		logMsg("FacebookManager.invite("+pMessage+", "+pTitle+")");
		if (isSupported())
		{	
			final Bundle params;
			
			params = new Bundle();
			// Message and title go into the bundle even when null; mInviteCallback gathers the
			// invited ids afterwards.
			params.putString("message", pMessage);
			params.putString("title", pTitle);
			
			final WebDialog.RequestsDialogBuilder builder;
		
			builder = new WebDialog.RequestsDialogBuilder(DCCore.getInstance().getActivity(),
														  mActiveSession,
														  params);

			builder.setOnCompleteListener(mInviteCallback);

			DCCore.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						WebDialog dialog = builder.build();
						dialog.show();
					}
				});
		}
	}
	
	// Request a user's profile image.
	public int requestProfileImage( String pUserID,
									int pWidth, int pHeight )
	{
		logMsg("FacebookManager.requestProfileImage("+pUserID+", "+pWidth+", "+pHeight+")");
		ImageRequest r = new ImageRequest();
		
		r.requestID = mNextRequestID;
		r.userID = pUserID;
		r.width = pWidth;
		r.height = pHeight;
		
		// Only queued here; update() starts the worker thread that fetches it.
		mRequestedImageQueue.offer(r);	
		
		mNextRequestID += 1;

		return r.requestID;
	}

	public void create(Activity pActivity, Bundle pIcicle)
	{
		logMsg("FacebookManager.create(...)");
		try
		{
			// If this throws, the helper stays null and isSupported() becomes false.
			mUIHelper = new UiLifecycleHelper(pActivity, mUICallback);
			mUIHelper.onCreate(pIcicle);
		}
		catch (Exception ex)
		{
			System.out.println("FacebookManager.create(...) " + ex);
			mUIHelper = null;
		}

		// Runs even when the helper failed; in that case the first condition in autoSignIn is
		// already true.
		autoSignIn();
	}
	
	public void pause()
	{
		logMsg("FacebookManager.pause()");
		if (mUIHelper != null)
		{
			mUIHelper.onPause();	
		}
	}
	
	public void resume()
	{
		logMsg("FacebookManager.resume()");
		if (mUIHelper != null)
		{
			mUIHelper.onResume();
			
			// App activation is only logged when the helper exists.
			AppEventsLogger.activateApp(DCCore.getInstance().getActivity());
		}
	}
	
	public void destroy()
	{
		logMsg("FacebookManager.destroy()");
		if (mUIHelper != null)
		{
			mUIHelper.onDestroy();
		}
	}
	
	public void saveInstanceState(Bundle pOutState)
	{
		logMsg("FacebookManager.saveInstanceState(...)");
		if (mUIHelper != null)
		{
			mUIHelper.onSaveInstanceState(pOutState);
		}
	}
	
	public void activityResult(int pRequestCode, int pResultCode, Intent pData)
	{
		logMsg("FacebookManager.activityResult(...)");
		if (mUIHelper != null)
		{
			// The active session is given the result before the helper, which routes share-dialog
			// results to mDialogCallback.
			Session session=Session.getActiveSession();
			if (session != null)
			{
                session.onActivityResult(DCCore.getInstance().getActivity(), pRequestCode, pResultCode, pData);
			}
			mUIHelper.onActivityResult(pRequestCode, pResultCode, pData, mDialogCallback);
		}
	}
	
	// Call from the main loop to update the manager.
	public void update()
	{
		// Builds two parallel arrays in which index i of names and ids describes the same friend;
		// three users give two arrays of length 3.
		if (mPendingFriendList != null)
		{
			String[] nameList = new String[mPendingFriendList.size()];
			String[] idList = new String[mPendingFriendList.size()];
			
			for (int i=0; i<mPendingFriendList.size(); ++i)
			{
				GraphUser user = mPendingFriendList.get(i);
				
				nameList[i] = user.getName();
				idList[i] = user.getId();
			}

			nativeProcessFriendsList(nameList, idList);
			// Cleared after delivery so mFriendsCallback, which stores only into a null field, can
			// accept the next list.
			mPendingFriendList = null;
		}

		if (mPendingInviteList != null)
		{
			final String[] arr = new String[mPendingInviteList.size()];
			
			mPendingInviteList.toArray(arr);
			
			nativeProcessInviteList(arr);
			
			mPendingInviteList = null;
		}

		// Starts a worker only when none is running and requests are waiting. The worker nulls
		// mImageThread once it has drained the queue, so a later update() can start a new one.
		if (mImageThread == null &&
			mRequestedImageQueue.isEmpty() == false)
		{
			logMsg("FacebookManager.mRequestedImageQueue STARTING on mImageQueueProcessor");
			mImageThread = new Thread(mImageQueueProcessor);
			mImageThread.start();
		}
		
		if (mPendingImageQueue.isEmpty() == false)
		{
			logMsg("FacebookManager.mPendingImageQueue START");
			// Drains every finished request in one call, successes and failures alike.
			for (ImageRequest r = mPendingImageQueue.poll();
				 r != null;
				 r = mPendingImageQueue.poll())
			{
				logMsg("FacebookManager.mPendingImageQueue PROCESSING " + r.userID);
				Bitmap map = r.bitmap;
				
				if (map != null)
				{
					// Sized to hold all pixel rows, for example 256 row bytes times 64 rows gives
					// 16384 bytes. A direct buffer lets native code read the pixels in place. The
					// request's width and height match the bitmap because the worker scales it to
					// that size.
					ByteBuffer buffer = ByteBuffer.allocateDirect(map.getRowBytes() * map.getHeight());
					
					map.copyPixelsToBuffer(buffer);
					
					nativeProcessImageRequest(r.userID, r.requestID,
											  buffer,
											  r.width, r.height);
				}
				else
				{
					// A failed fetch reaches native code as a null buffer with a size of 0 by 0.
					nativeProcessImageRequest(r.userID, r.requestID,
											  null,
											  0, 0);
				}
			}
			logMsg("FacebookManager.mPendingImageQueue END");
			
		}
	}

	
	//
	// Private members
	//
	
	private Session.StatusCallback mSessionCallback = new Session.StatusCallback()
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			if (session != null)
			{
				logMsg("Session = " + session.toString());
			}
			
			if (state != null)
			{
				logMsg("State = " + state.name());
			}
			
			if (exception != null)
			{
				logMsg("Exception = " + exception.getMessage());
                exception.printStackTrace();
			}

			// An opened session only counts as started once user_friends is granted. Otherwise a
			// permission request is made, and startSession waits for a later callback that finds
			// the permission present.
			if (session.isOpened() == true)
			{
				// Session opened - request any required permissions.
				List<String> permissions;
				List<String> requestedPermissions;
				
				requestedPermissions = Arrays.asList("user_friends");
				
				permissions = session.getPermissions();
				if (permissions.containsAll(requestedPermissions))
				{
					startSession(session);
				}
				else
				{
					Session.NewPermissionsRequest newPermissionsRequest;
					
					newPermissionsRequest = new Session.NewPermissionsRequest(DCCore.getInstance().getActivity(),
																			  requestedPermissions);
					newPermissionsRequest.setDefaultAudience(SessionDefaultAudience.EVERYONE);
					// user_friends is a read permission, so it is asked for as one.
					session.requestNewReadPermissions(newPermissionsRequest);
				}
			}
			else if (session.isClosed() == true)
			{
				// Session closed.
				mActiveSession = null;
				// Clearing the flag lets signIn start again once the session has closed.
				mSigningIn = false;
			}
		}
	};

	// Keeps the open session, tells the engine it is signed in and fetches its user; mMeCallback ends the sign-in.
	private void startSession(Session session)
	{
		logMsg("FacebookManager.startSession(...)");
		mActiveSession = session;
		// Native code hears of the sign-in before the user details arrive in mMeCallback.
		nativeSignedIn();
		Request.newMeRequest(session, mMeCallback).executeAsync();
	}

	private Request.GraphUserCallback mMeCallback = new Request.GraphUserCallback()
	{
		@Override
		public void onCompleted(GraphUser user, Response response)
		{
			// The sign-in ends here whether or not a user came back. With a null user, mActiveUser
			// stays unset and isSignedIn() stays false.
			mSigningIn = false;

			if (user != null)
			{
				mActiveUser = user;

				nativeProcessMe(mActiveUser.getName(), mActiveUser.getId());

				DCCore.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							// The friends request is posted to the UI thread, and its result lands
							// in mFriendsCallback.
							Request.newMyFriendsRequest(mActiveSession, mFriendsCallback).executeAsync();
						}
					});
			}
		}
	};
	
	private Request.GraphUserListCallback mFriendsCallback = new Request.GraphUserListCallback()
	{
		@Override
		public void onCompleted(List<GraphUser> users,
								Response response)
		{
			// A list is kept only if the previous one has already been handed over by update().
			// Otherwise this result is dropped.
			if (mPendingFriendList == null &&
				users != null)
			{
				mPendingFriendList = users;
			}
		}
	};

	/**
	 * The helper is given this no-op callback; session changes are handled through
	 * mSessionCallback, which is passed to openActiveSession.
	 */
	private Session.StatusCallback mUICallback = new Session.StatusCallback()
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{

		}
	};
	
	/**
	 * Share-dialog errors are printed; completions are ignored.
	 */
	private FacebookDialog.Callback mDialogCallback =
        new FacebookDialog.Callback()
    {
		@Override
		public void onError(FacebookDialog.PendingCall pendingCall,
							Exception		   error,
							Bundle data)
		{
			System.out.println("FacebookDialog exception: "+error);
			System.out.println("FacebookDialog bundle: "+data);
		}
		
		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall,
							   Bundle				  data)
		{

		}
	};

	private WebDialog.OnCompleteListener mInviteCallback =
		new WebDialog.OnCompleteListener()
	{
		@Override
		public void onComplete(Bundle				values,
							   FacebookException exception)
		{
			if (exception == null)
			{
				String requestID;
				
				requestID = values.getString("request");
				if (requestID != null)
				{
					// Successful request - collect the invited user ids.
					List<String> requestList;
					String request;
					int requestIndex;
					
					requestList = new ArrayList<String>();
					requestIndex = 0;
					// Reads to[0], to[1] and so on until a key is missing. Empty entries are
					// skipped without ending the loop. For example, with to[0]="a", to[1]="b" and
					// no to[2], the list is [a, b] and requestIndex ends at 3.
					do
					{
						request = values.getString("to["+requestIndex+"]");
						if (TextUtils.isEmpty(request) == false)
						{
							requestList.add(request);
						}
						
						++requestIndex;
					} while (request != null);

                    // The ids are dropped if update() has not yet consumed the previous invite
                    // list.
                    if (mPendingInviteList == null) {
                        mPendingInviteList = requestList;
                    }
				}
			}
		}
	};

	/**
	 * Runs on mImageThread. For each queued request it downloads the Graph picture at the asked
	 * size and decodes it as ARGB_8888, then hands the request to mPendingImageQueue.
	 */
	private Runnable mImageQueueProcessor = new Runnable()
	{
		@Override
		public void run()
		{
			logMsg("FacebookManager.mImageQueueProcessor START");
			ImageRequest r;
			
			r = mRequestedImageQueue.poll();
			while (r != null)
			{
				try
				{
					logMsg("FacebookManager.mImageQueueProcessor PROCESSING " + r.userID);
					Bitmap resized = null;

					URL imageURL = new URL("https://graph.facebook.com/"+r.userID+"/picture?width="+r.width+"&height="+r.height);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					
					InputStream stream = imageURL.openConnection().getInputStream();
					Bitmap map = BitmapFactory.decodeStream(stream, null, options);
					stream.close();
					
					// Scales only when the decoded size differs, for example a 120x120 picture for
					// a 100x100 request. A null decode result makes getWidth throw, which the
					// catch turns into a null bitmap.
					if (map.getWidth() != r.width ||
						map.getHeight() != r.height)
					{
						resized = Bitmap.createScaledBitmap(map, r.width, r.height, true);
					}
					
					r.bitmap = (resized != null) ? resized : map;
				}
				catch (Exception ex)
				{
					r.bitmap = null;
				}
				finally
				{
					// Offered in finally, so every request reaches update(), with or without a
					// bitmap.
					mPendingImageQueue.offer(r);
				}
				
				r = mRequestedImageQueue.poll();
			}

			logMsg("FacebookManager.mImageQueueProcessor END");
			
			// Cleared only after the queue is empty; update() uses this to decide whether to start
			// another worker.
			mImageThread = null;
		}
	};
	
	// UI Lifecycle Helper
	private UiLifecycleHelper mUIHelper = null;
	
	private Session mActiveSession = null;
	private GraphUser mActiveUser = null;
	
	/**
	 * Hand-off slots filled by SDK callbacks and emptied by update().
	 */
	private List<GraphUser> mPendingFriendList;
	private List<String> mPendingInviteList;
	private Queue<ImageRequest> mRequestedImageQueue;
	private Queue<ImageRequest> mPendingImageQueue;

	private Thread mImageThread = null;
	
	/**
	 * Source of the ids returned by requestProfileImage.
	 */
	private int mNextRequestID = 0;
	private boolean mSigningIn = false;
	
	// Native methods.
	private native void nativeInit();
	private native void nativeSignedIn();
	private native void nativeProcessMe( String name, String id );
	private native void nativeProcessFriendsList( String[] names, String[] ids );
	private native void nativeProcessInviteList( String[] users );
	/**
	 * Receives the user id, the request id, the pixel buffer and the size; on failure the buffer
	 * is null and the size is 0 by 0.
	 */
	private native void nativeProcessImageRequest( String user, int request, ByteBuffer buffer,
												   int width, int height );
}
