/*
 * Connects the game engine to the Facebook Android SDK. A single shared instance wraps a
 * UiLifecycleHelper that the host activity feeds with its lifecycle calls once onCreate has stored
 * the activity. It then runs login, logout, score, friends, gift, wall-post and Open Graph story
 * requests, and reports each result through static BulkyEngineJNI calls. Publishing calls first
 * save their arguments in fbPendingBundle or fbPendingScore and pass through
 * checkPublishPermissions. When publish_actions is missing, the request type is recorded in
 * fbRequestType and the permission is requested; fbCallback later replays the saved call once the
 * session token is updated.
 */
package com.prinenor.service;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.prinenor.engine.BulkyEngineJNI;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Call getInstance and then onCreate before any request method, because the request methods use
 * m_activity for UI-thread dispatch, toasts, permission requests and file storage.
 */
public class FacebookHelper {
	
	// -----------------------------------------
	// Members
	// -----------------------------------------
	
	protected UiLifecycleHelper fbUiLifecycleHelper;
	
	/**
	 * Holds the arguments of a wall post or a story while publish permission is being requested.
	 * The two kinds use different keys (name/caption/description/link/picture versus
	 * type/typeShort/imagelink/url/title/action), so fbCallback reads the bundle according to
	 * fbRequestType and sets it back to null after replaying it.
	 */
	protected Bundle fbPendingBundle; 
	/**
	 * Names the operation that fbCallback should finish: "LOGIN_LOGOUT", one of the three
	 * "REQUEST_PUBLISH_PERMISSIONS_..." values set by checkPublishPermissions, or empty when
	 * nothing is pending. fbCallback acts only when the session state matches this value.
	 */
	protected String fbRequestType = "";
	/**
	 * A value of -1 means no score is waiting. fbCallback skips the score replay while this field
	 * holds -1 and resets it to -1 after replaying.
	 */
	protected int fbPendingScore = -1;
	
	/**
	 * Set by onCreate and used by every request method, so those methods need onCreate to have run
	 * first.
	 */
	protected Activity m_activity;
	
	/**
	 * Created on the first call to getInstance; every later call returns the same object.
	 */
	protected static FacebookHelper m_instance = null;
	
	// -----------------------------------------
	// Utility
	// -----------------------------------------
	
	protected FacebookHelper( )
	{
		
	}
	
	/**
	 * Creates the instance lazily on the first call and returns the stored one afterwards.
	 */
	public static FacebookHelper getInstance( )
	{
		if (null == m_instance)
		{
			m_instance = new FacebookHelper();
			return m_instance;
		}
		else
			return m_instance;
		
	}
	
	/**
	 * Stores the activity, logs the key hash of the app's signing certificates, and sets
	 * fbRequestType to "LOGIN_LOGOUT". That value makes the first opened-session callback from the
	 * new UiLifecycleHelper report a login to the engine.
	 */
	public void onCreate( Activity activity )
	{
		// Log the keyhash!
			m_activity = activity;
			// Both exceptions are swallowed, so a missing package or digest algorithm only skips
			// the hash logging; the helper is still created below.
			try {
				PackageInfo info = activity.getPackageManager().getPackageInfo(
						activity.getPackageName(), 
						PackageManager.GET_SIGNATURES);
				
				// Logs one line for each signing certificate: the Base64 form of the certificate's
				// SHA digest, tagged "BulkyLog".
				for (Signature signature : info.signatures) {
					MessageDigest md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());
					Log.d("BulkyLog", "KeyHash: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
				}
			} catch (PackageManager.NameNotFoundException e) {

			} catch (NoSuchAlgorithmException e) {

			}
					
			
			// Login
			this.fbRequestType = "LOGIN_LOGOUT";
			
			// Create Facebook Interface Helper
			this.fbUiLifecycleHelper = new UiLifecycleHelper(m_activity, fbCallback);
	}
	
	/**
	 * Each lifecycle forward below does nothing until onCreate has created the helper. The
	 * activity must call them from its matching callbacks so the SDK session follows the
	 * activity's state.
	 */
	public void onResume()
	{
		if (this.fbUiLifecycleHelper != null)
			this.fbUiLifecycleHelper.onResume();
	}
	
	public void onPause()
	{
		if (this.fbUiLifecycleHelper != null)
			this.fbUiLifecycleHelper.onPause();
	}
	
	public void onSaveInstanceState(Bundle outState)
	{
		if (this.fbUiLifecycleHelper != null)
			this.fbUiLifecycleHelper.onSaveInstanceState(outState);
	}
	
	public void onDestroy()
	{
		if (this.fbUiLifecycleHelper != null)
					this.fbUiLifecycleHelper.onDestroy();
	}
	
	/**
	 * Forwarding activity results is what completes the login and permission dialogs started
	 * elsewhere; without it fbCallback would not receive their outcome.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (this.fbUiLifecycleHelper != null)
			this.fbUiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	// --------------------------------------
	// Permission request flow
	// --------------------------------------

	
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		// Returns true for an empty subset. Membership is checked per element, so for example
		// ["publish_actions"] against ["email"] gives false.
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}


    /**
     * Returns true only when an active session already holds publish_actions; the caller then
     * sends its request at once. If the permission is missing, it records fbRequestTypeTemp and
     * starts a permission request, then returns false so the caller stops and fbCallback replays
     * the call later. With no active session it returns false and neither records nor requests
     * anything.
     */
    protected boolean checkPublishPermissions(String fbRequestTypeTemp)
    {    	
    	boolean returnvalue = false;

    	// Check if we have write permission
        List<String> PERMISSIONS = Arrays.asList("publish_actions");

        // Get the active session
        Session session = Session.getActiveSession();
        
        if (session != null)
        {
	        List<String> permissions = session.getPermissions();

	        // fbRequestType is set before the permission request is issued, so the session
	        // callback triggered by that request already sees the pending type.
	        if (!isSubsetOf(PERMISSIONS, permissions))
	        {
	        	// Store the type of request
	        	fbRequestType = fbRequestTypeTemp;
	        	
	            // Requests publish_actions with the friends audience, on behalf of the stored
	            // activity.
	            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(m_activity, PERMISSIONS)
	            .setDefaultAudience(SessionDefaultAudience.FRIENDS);
	            
	            session.requestNewPublishPermissions(newPermissionsRequest);
	    	}
	        else
	        {       	
				// Relaunch the request
				returnvalue = true;
	        }
        }
        
        return returnvalue;
    }
    
	
	
	// -----------------------------------------
	// Callbacks
	// -----------------------------------------
	

	
	protected Session.StatusCallback fbCallback = new Session.StatusCallback() {
		
		// Receives every session state change, both from UiLifecycleHelper and from
		// openActiveSession in fbLogin. Its action is chosen by the pair (fbRequestType, session
		// state).
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			
	    	// The publish replays below require OPENED_TOKEN_UPDATED, the state reported after new
	    	// permissions are granted. A plain OPENED state while a publish type is pending
	    	// therefore does nothing.
	    	if (session.isOpened())
	    	{
	    		// Runs on any opened state while the type is "LOGIN_LOGOUT", including the state
	    		// restored after onCreate, and reports the logged-in user.
	    		if (fbRequestType.equals("LOGIN_LOGOUT"))
	    		{	
		    		Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
		                @Override
		                public void onCompleted(GraphUser user, Response response) {
		                	if (user != null)
		                    {
			        			String userName = user.getName();
			        			String userId = user.getId();
			        			String userAlias = user.getUsername();
			        			BulkyEngineJNI.fbLoginSuccessful(userName,userId,userAlias);
		                    }
		                    else
		                    {
		                    	// A me-request that returns no user is reported as a login error
		                    	// with an empty message.
		                    	BulkyEngineJNI.fbLoginError("");
		                    }
		                    
		                    // The type is cleared only after the user query completes, so later
		                    // opened-state callbacks do not report the login a second time.
		                    fbRequestType = "";
	                    }
	                });
	    		}
	    		else 
	    		if (fbRequestType.equals("REQUEST_PUBLISH_PERMISSIONS_POST_SCORE") && state.equals(SessionState.OPENED_TOKEN_UPDATED))
	    		{
	    			if (fbPendingScore != -1)
	    			{
	    				// The type is cleared before postScore runs. Because the permission is now
	    				// present, checkPublishPermissions returns true and the score is posted
	    				// directly. postScore sets fbPendingScore again, and the line after the
	    				// call resets it to -1.
	    				fbRequestType = "";
	    				postScore(fbPendingScore);
	    				fbPendingScore = -1;
	    			}
	    		}
	    		else
				if (fbRequestType.equals("REQUEST_PUBLISH_PERMISSIONS_POST_STORY") && state.equals(SessionState.OPENED_TOKEN_UPDATED))
	    		{
	    			if (fbPendingBundle != null)
	    			{
	    				// The saved bundle is unpacked into postStory, which rebuilds
	    				// fbPendingBundle from the same values; it is nulled only after that call.
	    				// The stored action already has its query part removed, and removing it
	    				// again changes nothing.
	    				fbRequestType = "";
	    				postStory(fbPendingBundle.getString("type"), fbPendingBundle.getString("typeShort"), 
	    						fbPendingBundle.getString("imagelink"), fbPendingBundle.getString("url"), 
	    						fbPendingBundle.getString("title"), fbPendingBundle.getString("action") );
	    				fbPendingBundle = null;
	    			}
	    		}	    		
	    		else
	    			if (fbRequestType.equals("REQUEST_PUBLISH_PERMISSIONS_POST_WALL") && state.equals(SessionState.OPENED_TOKEN_UPDATED) && fbPendingBundle != null)
	    			{
	    				fbRequestType = "";
	    				publishWallMessage(fbPendingBundle.getString("name"), fbPendingBundle.getString("description"), 
	    						fbPendingBundle.getString("picture"), fbPendingBundle.getString("link"), fbPendingBundle.getString("caption") );
	    				fbPendingBundle = null;
	    			}	
	    	}
	    	else
	    	{
	    		// While the session is not open, only login and logout react. CLOSED reports a
	    		// logout and CLOSED_LOGIN_FAILED reports a login error; any other state leaves
	    		// fbRequestType as it is.
	    		if (fbRequestType.equals("LOGIN_LOGOUT"))
	    		{
		    		switch (state) {
	
					case CLOSED:
						BulkyEngineJNI.fbLogoutSuccessful();
	                    fbRequestType = "";
						break;

					case CLOSED_LOGIN_FAILED:
						BulkyEngineJNI.fbLoginError("");
	                    fbRequestType = "";
						break;
		    		}
	    		}
	    	}
		}
	};
	

	
	// -----------------------------------------
	// Feature implementation
	// -----------------------------------------
    
    
	public void publishWallMessage(final String name, final String description, final String picture, final String link, final String caption) 
	{
		// Runs entirely on the UI thread. The saved bundle serves two roles: it is the replay
		// store if permission must be requested, and it is the parameter set of the POST to
		// me/feed if permission is already held.
		m_activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Session session = Session.getActiveSession();
				if (session != null) {
					
					// Store the bundle
					fbPendingBundle = new Bundle();
					fbPendingBundle.putString("name", name);
			        fbPendingBundle.putString("caption", caption);
			        fbPendingBundle.putString("description", description);
			        fbPendingBundle.putString("link", link);
			        fbPendingBundle.putString("picture", picture);

		    		if (checkPublishPermissions("REQUEST_PUBLISH_PERMISSIONS_POST_WALL"))
			        {
			        // Set up the response callback
				        Request.Callback callback = new Request.Callback() {
	                    public void onCompleted(Response response) {
	                    	// Reads the graph object's "id" only as a check; a JSON error is
	                    	// reported as a wall-post error.
	                    	GraphObject go  = response.getGraphObject();
	                    	// A failed request carries no graph object
	                    	if (go != null) {
		                        JSONObject  jso = go.getInnerJSONObject();
		                        try {
		                            jso.getString("id");
		                        } catch (JSONException e) {
			            			BulkyEngineJNI.fbPublishWallMessageError("JSON error "+ e.getMessage());
		                        }
	                    	}
	                        // Success is decided by the response error: with no error, a toast is
	                        // shown and the engine is told the post succeeded.
	                        FacebookRequestError error = response.getError();
	                        if (error != null) {
		            			BulkyEngineJNI.fbPublishWallMessageError(error.getErrorMessage());
	                        } else {
	                            Toast.makeText(m_activity
	                                 .getApplicationContext(), 
	                                 "Post OK!",
	                                 Toast.LENGTH_SHORT).show();

		            			BulkyEngineJNI.fbPublishWallMessageSuccessfull(true);
	                        }
	                    }
			        };	
		        
		        // Request
		        Request request = new Request(session, "me/feed", fbPendingBundle, HttpMethod.POST, callback);

		        // RequestAsyncTask runs the POST in the background. It is started here from within
		        // the UI-thread runnable.
		        RequestAsyncTask task = new RequestAsyncTask(request);
		        task.execute();
			        }
				}
			}
		});
	}
	

    /**
     * The type is set before the session opens so that fbCallback's opened branch reports the
     * login. openActiveSession is called with true, so it may show the login UI, which is why it
     * runs on the UI thread.
     */
    public void fbLogin()
    {
    	// Store the pending request type
    	fbRequestType = "LOGIN_LOGOUT";
    	
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
            	
            	Session.openActiveSession(m_activity, true, fbCallback);
            }
        });
    }
    
    /**
     * Closing and clearing the token leads fbCallback to receive CLOSED, which reports the logout.
     * Without an active session nothing is reported, and fbRequestType stays "LOGIN_LOGOUT".
     */
    public void fbLogout()
    {
    	// Store the pending request type
    	fbRequestType = "LOGIN_LOGOUT";
    	
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
            	
            	Session fbSession = Session.getActiveSession();
                if (fbSession != null) {
                	fbSession.closeAndClearTokenInformation();
                }
            }
        });
    }
   
	
	
    /**
     * Saves the score before the permission check so that fbCallback can replay it after a grant.
     * The request is built on the caller's thread, but it is executed from the UI thread.
     */
    public void postScore(final int score)
    {
    	// Store the pending score
    	fbPendingScore = score;
    	
        Session session = Session.getActiveSession();
        
        if (session != null)
        {
        	if (checkPublishPermissions("REQUEST_PUBLISH_PERMISSIONS_POST_SCORE"))
            {
	        	// Request
	            Bundle fbParams = new Bundle();
	            // The score is sent as its decimal text; for example, 1500 becomes "1500".
	            fbParams.putString("score", ""+score);
	            final Request postScoreRequest = new Request(Session.getActiveSession(), "me/scores", fbParams, HttpMethod.POST, new Request.Callback() {
	            	@Override
	            	public void onCompleted(Response response) {
	                    FacebookRequestError error = response.getError();
	
	                    if (error != null) {
	                        Log.e("BulkyLog", "Posting Score to Facebook failed: " + error.getErrorMessage());
	            			BulkyEngineJNI.fbPostScoreError(error.getErrorMessage());
	                    } else {
	                        Log.d("BulkyLog", "Score posted successfully to Facebook");
	            			BulkyEngineJNI.fbPostScoreSuccessful();
	                    }
	            	}
				
	            });
        
	            
        
		        m_activity.runOnUiThread(new Runnable() {
		            public void run() {
		            	postScoreRequest.executeAsync();
		            }
		        });
            }
        }
        
    }
    
    /**
     * Reads the player's own score entry from me/scores and reports it, or reports the request
     * error message.
     */
    public void getScore()
    {
        Session session = Session.getActiveSession();
        
        if (session != null)
        {
	        final Request getScoreRequest = new Request(Session.getActiveSession(), "me/scores", null, HttpMethod.GET, new Request.Callback() {
	        	@Override
	        	public void onCompleted(Response response) {
	                FacebookRequestError error = response.getError();
	
	                if (error != null) {
	                    Log.e("BulkyLog", "Getting Score from Facebook failed: " + error.getErrorMessage());
	        			BulkyEngineJNI.fbGetScoreError(error.getErrorMessage());
	                } else {
	                    Log.d("BulkyLog", "Score get successfully from Facebook");
	                    int score = 0;

	                    try {
	                    	GraphObject go  = response.getGraphObject();
	                    	
	                        // interpret the response, read the first score entry.
	                        JSONObject result =
	                            go.getInnerJSONObject();
	                    	JSONArray jsonArray = result.getJSONArray("data");
	                    	// Takes the first entry of "data"; for example,
	                    	// {"data":[{"score":"42"}]} gives 42. An empty array, a missing graph
	                    	// object or a non-numeric score throws an exception, and the catch
	                    	// below reports success with 0.
	                    	score = Integer.valueOf(jsonArray.getJSONObject(0).getString("score"));
	                    	
		        			BulkyEngineJNI.fbGetScoreSuccessful(score);
	                    } catch (Exception e) {
	        				e.printStackTrace();
		        			BulkyEngineJNI.fbGetScoreSuccessful(0);
	                    }

	                }
	        	}
			
	        });
        
	        
        
	        m_activity.runOnUiThread(new Runnable() {
	            public void run() {
	            	getScoreRequest.executeAsync();
	            }
	        });
        }
        
      	
    }
      
    
    
    /**
     * Unlike the other read requests, this one also requires the session to be opened; otherwise
     * nothing is sent and nothing is reported.
     */
    public void retrieveFriendsList() 
    {
        Session session = Session.getActiveSession();
            
        if (session != null && session.isOpened()) {

            Request getFriendsRequest = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback()
            {
				@Override
				public void onCompleted(List<GraphUser> users, Response response) {
					
                    FacebookRequestError error = response.getError();
                    
                    if (error != null) {
                        Log.e("BulkyLog", "Getting friends list from Facebook failed: " + error.getErrorMessage());
                        BulkyEngineJNI.fbRetrieveFriendsListError(error.getErrorMessage());
                    }
                    else 
                    {
                        Log.d("BulkyLog", "Friends list get successfully from Facebook");
                        try
                        {
                            // The list is flattened to two strings per friend, id first: two
                            // friends give [id1, name1, id2, name2].
                            ArrayList<String> friendsList = new ArrayList<String>();
                            
                            for (int i=0; i<users.size(); i++)
                            {
                                friendsList.add(users.get(i).getId());
                                friendsList.add(users.get(i).getName());
                            }
                            
                            BulkyEngineJNI.fbRetrieveFriendsListSuccessfull(friendsList.toArray());

                        }
                        catch (Exception e) {
							e.printStackTrace();
                        }
                    }
					
				}
            	
            });
        
            
        
	        m_activity.runOnUiThread(new Runnable() {
	            public void run() {
        			Bundle params = new Bundle();
        			// The field list is set on the UI thread just before the request executes,
        			// limiting each user to its id and name.
        			params.putString("fields", "id, name");
        			getFriendsRequest.setParameters(params);
	            	getFriendsRequest.executeAsync();
	            }
	        });
        }
        
    }
    
    
    /**
     * Fetches the score list at <applicationId>/scores and flattens it into three strings per
     * entry, in the order name, id, score. Note that this order differs from the id-then-name
     * order of retrieveFriendsList.
     */
    public void retrieveFriendsScoreList() 
    {
        Session session = Session.getActiveSession();
        
        if (session != null)
        {
	        final Request getScoreRequest = new Request(Session.getActiveSession(), 
			                session.getApplicationId()+"/scores", null, HttpMethod.GET, new Request.Callback() {
	        	@Override
	        	public void onCompleted(Response response) {
	                FacebookRequestError error = response.getError();
	
	                if (error != null) {
	                    Log.e("BulkyLog", "Getting friends score from Facebook failed: " + error.getErrorMessage());
	                    BulkyEngineJNI.fbRetrieveFriendsScoreListError(error.getErrorMessage());
	                } else {
	                    Log.d("BulkyLog", "Friends score get successfully from Facebook");
	                    
	                    // We are going to parse the response into a list of strings. The strings are as follows:
                        // name id score

	                    try {
	                    	GraphObject go  = response.getGraphObject();
	                    	
	                        // interpret the response
	                        JSONObject result =
	                            go.getInnerJSONObject();
	                    	JSONArray jsonArray = result.getJSONArray("data");
	                    	
	                    	ArrayList<String> friendsScores = new ArrayList<String>();
	                    	for (int i=0; i<jsonArray.length(); i++)
	                    	{
	                    		JSONObject jsonObject = jsonArray.getJSONObject(i);
	                    		friendsScores.add(jsonObject.getJSONObject("user").getString("name"));
	                    		friendsScores.add(jsonObject.getJSONObject("user").getString("id"));
	                    		friendsScores.add(jsonObject.getString("score"));
	                    	}
	                    	
		        			BulkyEngineJNI.fbRetrieveFriendsScoreListSuccessfull(friendsScores.toArray());
	                    } catch (Exception e) {
	        				e.printStackTrace();
	        				// Any parse failure, such as a missing "user" object, is reported as
	        				// an error with this fixed text rather than as a partial list.
	        				BulkyEngineJNI.fbRetrieveFriendsScoreListError("Exception raised while parsing Facebook friends score list.");
	                    }

	                }
	        	}
			
	        });
        
	        
        
	        m_activity.runOnUiThread(new Runnable() {
	            public void run() {
	            	getScoreRequest.executeAsync();
	            }
	        });
        }
        
    }

       
    /**
     * Downloads each user's picture on one new background thread. Each id is handled in its own
     * try block, so one failure is printed and the loop moves on to the next id.
     */
    public void loadProfilePicture(final String [] fbUserIds)
    {
    	new Thread() {
    	public void run() {
			
    		for (int i=0; i<fbUserIds.length; i++)
    		{
    			try
    			{
	    	    	String fbUserId = fbUserIds[i];
	    	    	
	    	    	URL url = new URL("http://graph.facebook.com/"+fbUserId+"/picture");
	    	    	
	    	    	// Pictures are saved as <id>_new.jpg under save/Facebook in the app's files
	    	    	// directory; mkdirs leaves an existing folder alone.
	    	    	File parentFolder = new File(m_activity.getFilesDir(), "save/Facebook");
	    	    	parentFolder.mkdirs();
	    	    	File file = new File(parentFolder, fbUserId + "_new.jpg");
	    	    	
	    	        /* Open a connection to that URL. */
	    	        URLConnection urlconn = url.openConnection();
	    	
	    	        /*
	    	        * Define InputStreams to read from the URLConnection.
	    	        */
	    	        InputStream is = urlconn.getInputStream();
	    	        BufferedInputStream bis = new BufferedInputStream(is);
	    	
	    	        /*
	    	        * Read bytes to the Buffer until there is nothing more to read(-1).
	    	        */
	    	        ByteArrayBuffer baf = new ByteArrayBuffer(128);
	    	        int current = 0;
	    	        // The whole image is read into memory before the file is opened. A failed
	    	        // download therefore throws before the file is created, and any earlier file
	    	        // with that name is left untouched.
	    	        while ((current = bis.read()) != -1) {
	    	                baf.append((byte) current);
	    	        }
	    	        bis.close();
	    	
	    	        /* Write the bytes read to the file. */
	                FileOutputStream fos = new FileOutputStream(file);
	                try {
	                	fos.write(baf.toByteArray());
	                } finally {
	                	fos.close();
	                }
	                
	                
	        		// The engine is told once per saved picture, and this call happens on the
	        		// background thread.
	        		BulkyEngineJNI.fbProfilePictureLoadSuccessfull(fbUserId);
	    	        
    			}
    			catch (Exception e)
    			{
    				e.printStackTrace();
    			}
    		}
    	}
    	}.start();
    	
    }
    

    /**
     * Opens the SDK requests dialog on the UI thread. The gift string travels as the request's
     * "data" and is passed back to the engine in every outcome, so the engine can tell which gift
     * the result refers to.
     */
    public void sendGiftToPlayer(final String message, final String title, final String friendId, final String gift)
    {
	    m_activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Bundle params = new Bundle();
				params.putString("message", message);
				params.putString("title", title);
				params.putString("to", friendId);
				params.putString("data", gift);
				
				WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(m_activity, Session.getActiveSession(), params))
				    .setOnCompleteListener(new WebDialog.OnCompleteListener() {
				
					@Override
					public void onComplete(Bundle values,FacebookException error) {
					    // A cancel exception is reported as "Request cancelled"; every other
					    // exception is reported as "Network error".
					    if (error != null) {
					            if (error instanceof FacebookOperationCanceledException) {
					            	BulkyEngineJNI.fbSendGiftToPlayerError(gift,"Request cancelled");
					            } else {
					            	BulkyEngineJNI.fbSendGiftToPlayerError(gift,"Network error");
					            }
					    } else {
					            final String requestId = values.getString("request");
					            // When the dialog closes without an error and without a request
					            // id, the outcome is treated as a cancel.
					            if (requestId != null) {
					                // Request sent
					            	BulkyEngineJNI.fbSendGiftToPlayerSuccessful(gift);
					            } else {
					            	BulkyEngineJNI.fbSendGiftToPlayerError(gift,"Request cancelled");
					            }
					    }
					}
					
				    })   
				    .setTo(friendId)
				    .build();
				requestsDialog.show();
			}
		});


    }

    
    /**
     * Reads the pending app requests and reports them to the engine as three strings per gift:
     * sender id, sender name and gift data. For example, three requests where one has no data give
     * six strings and three deletes.
     */
    public void receiveGift(){
    	
        Session session = Session.getActiveSession();

        if (session != null) {

     	final Request receiveGiftRequest = new Request(Session.getActiveSession(), "me/apprequests", null, HttpMethod.GET, new Request.Callback() {
     		@Override
     		public void onCompleted(Response response) {
     			FacebookRequestError error = response.getError();

     			if (error != null) {
     				Log.e("BulkyLog", "Receiving Gift from Facebook failed: " + error.getErrorMessage());
     				BulkyEngineJNI.fbReceiveGiftError(error.getErrorMessage());
     			} else {
     				Log.d("BulkyLog", "Gift received successfully from Facebook");

     				try {
     					GraphObject go  = response.getGraphObject();

     					//interpret the response dialog
     					JSONObject result = go.getInnerJSONObject();
     					JSONArray jsonArray = result.getJSONArray("data");

     					ArrayList<String> resultArray = new ArrayList<String>();
     					final ArrayList<Request> deleteGiftRequests = new ArrayList<Request>();
     					// Each request found is deleted on the server once the whole list is read, so
     					// a gift is delivered only once; if parsing fails, none is deleted. The
     					// result of the delete is ignored.
     					for (int i=0; i<jsonArray.length(); i++)
     					{
     						JSONObject jsonObject = jsonArray.getJSONObject(i);
     						String userId = jsonObject.getJSONObject("from").getString("id");
     						String userName = jsonObject.getJSONObject("from").getString("name");
     						String requestId = jsonObject.getString("id");
     						// optString with a null fallback returns null when "data" is absent,
     						// and that null is what the next check relies on.
     						String giftData = jsonObject.optString("data", null);
     						// A request without data is not a gift: it is skipped, and deleted too.
     						if (giftData != null)
     						{
     							resultArray.add(userId);
     							resultArray.add(userName);
     							resultArray.add(giftData);
     						}
     						// Delete the request
     						final Request deleteGiftRequest = new Request(Session.getActiveSession(), requestId, null, HttpMethod.DELETE, new Request.Callback() {

     							@Override
     							public void onCompleted(Response response) {      					
     							}
     						});
     						deleteGiftRequests.add(deleteGiftRequest);

     					}
     					// The delete requests are handed to the UI thread before the engine is
     					// notified, but they run asynchronously, so they may finish after the
     					// engine has already received the list.
     					m_activity.runOnUiThread(new Runnable() {
     						public void run() {
     							for (Request deleteGiftRequest : deleteGiftRequests)
     								deleteGiftRequest.executeAsync();
     						}
     					});
     					BulkyEngineJNI.fbReceiveGiftSuccessfull(resultArray.toArray());
     				} catch (Exception e) {
     					e.printStackTrace();
     					BulkyEngineJNI.fbReceiveGiftError("Exception raised while parsing Facebook gift list.");
     				}
     			}
     		}			
     	});


     	m_activity.runOnUiThread(new Runnable() {
     		public void run() {
     			receiveGiftRequest.executeAsync();
     		}
     	});
        }
    }
    
    /**
     * Creates an Open Graph object and then posts an action that refers to it, after the arguments
     * have been saved for a possible permission replay. Only the object creation goes into the
     * batch; the action request is sent from that request's callback once the new id is known.
     */
    public void postStory(final String type, final String typeShort, final String imagelink, final String url, final String title, final String action)
    {
    	// Strip the action to just grab what is before a question mark if present
    	String strActionTemp = action;
    	// Removes everything from the first "?" onward; for example, "me/app:cook?x=1" becomes
    	// "me/app:cook". An action without "?" is kept whole.
    	if (action.indexOf("?") != -1)
    		strActionTemp = action.substring(0,action.indexOf("?"));
    	final String subaction = strActionTemp;
    	
        Session session = Session.getActiveSession();
        
        if (session != null)
        {
        	Log.d("BulkyLog", "Posting Facebook story : "+type+" "+typeShort+" "+imagelink+" "+url+" "+title+" "+subaction);

        	// The bundle saves the stripped action, so a replay through fbCallback posts to the
        	// same path.
        	fbPendingBundle = new Bundle();
    		fbPendingBundle.putString("type", type);
    		fbPendingBundle.putString("typeShort", typeShort);
    		fbPendingBundle.putString("imagelink", imagelink);
    		fbPendingBundle.putString("url", url);
    		fbPendingBundle.putString("title", title);
    		fbPendingBundle.putString("action", subaction);
    		
        	if (checkPublishPermissions("REQUEST_PUBLISH_PERMISSIONS_POST_STORY"))
            {

     			RequestBatch requestBatch = new RequestBatch();
     			
     			// Create the open graph object first
     			JSONObject storyObject = new JSONObject();
     			try
     			{
	     			storyObject.put("type", type);
	     			storyObject.put("image", imagelink);
	     			storyObject.put("title", title);
	     			storyObject.put("url", url);
     			}
     			catch (Exception e)
     			{
     				// A failure to fill the JSON object is only printed; the object is still sent
     				// with whatever keys were set.
     				e.printStackTrace();
     			}
     			Bundle params1 = new Bundle();
     			params1.putString("object", storyObject.toString());
     			Request.Callback createObjectCallback = new Request.Callback() {
     				@Override
     				public void onCompleted(Response response) {
     					FacebookRequestError error = response.getError();

     					if (error == null) {
     						// Success. Post the action referencing the object
     						final Bundle params2 = new Bundle();
     						
     						try
     						{
     							// The action request receives the new object's id under the
     							// parameter named by typeShort. If the id cannot be read, the
     							// method logs and returns before building the action request.
     							String objectId = response.getGraphObject().getInnerJSONObject().getString("id");
     							params2.putString(typeShort, objectId);
     							params2.putString("fb:explicitly_shared", "true");
     						}
     						catch (JSONException e)
     						{
     							Log.e("BulkyLog", "Posting Story to Facebook failed: Facebook created Graph Object correctly but I could not take the JSON out of it!");
     							e.printStackTrace();
     							return;
     						}
     						
     						final Request postStoryRequest = new Request(Session.getActiveSession(), subaction, params2, HttpMethod.POST, new Request.Callback() {
     				        	@Override
     				        	public void onCompleted(Response response) {
     		     					FacebookRequestError error = response.getError();

     		     					if (error != null) {
     			                        Log.e("BulkyLog", "Posting Story to Facebook failed: " + error.getErrorMessage());
     			            			BulkyEngineJNI.fbPostStoryError(error.getErrorMessage());
     		     					} else {
     			                        Log.d("BulkyLog", "Story posted successfully to Facebook");
     			                        // The toast is posted to the UI thread, and the engine is
     			                        // told of the success straight away, without waiting for
     			                        // the toast.
     			                        m_activity.runOnUiThread(new Runnable() {
     			       	     				@Override
     			       	     				public void run() {
     			       	     	                Toast.makeText(m_activity
     			                                        .getApplicationContext(), 
     			                                        "Post OK!",
     			                                        Toast.LENGTH_SHORT).show();

     			       	     				}
     			       	     			});
     			            			BulkyEngineJNI.fbPostStorySuccessful(true);
     		     					}		     					
     				        	}
     				        	
     						});
     				        
     				        m_activity.runOnUiThread(new Runnable() {
     				            public void run() {
     				            	postStoryRequest.executeAsync();
     				            }
     				        });
     					} else {
     						// An error occurred, handle the error
                            Log.e("BulkyLog", "Could not create Facebook Open Graph object: " + error.getErrorMessage());
                			BulkyEngineJNI.fbPostStoryError(error.getErrorMessage());
     					}
     				}
     			};
     			// The object is created at me/objects/<type>; its JSON text is sent as the
     			// "object" parameter.
     			Request objectRequest = new Request(Session.getActiveSession(), "me/objects/"+type, params1, HttpMethod.POST, createObjectCallback);
     			objectRequest.setBatchEntryName("objectCreate");
     			requestBatch.add(objectRequest);
     			
     			// Execute all the requests as a single batch
     			m_activity.runOnUiThread(new Runnable() {
     	            public void run() {
     	            	requestBatch.executeAsync();
     	            }
     	        });
     			
            } 
        }
        
      	
    }	
	
}
