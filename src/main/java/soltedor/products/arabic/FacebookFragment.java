/*
 * Shows the user's Facebook home feed as a paged list and lets the user post a status update,
 * through one static Facebook client shared by every instance of the fragment. After the activity
 * is created, a stored token either starts a feed download or opens an authorization prompt; a
 * successful login saves the token and then loads the feed. Each download runs on its own thread
 * and passes the raw response to a Handler, whose callback parses the posts, appends them to the
 * list or replaces it, and starts threads to fetch uncached pictures. The flags isRefresh and
 * isLoadingMore stop the scroll listener from asking for another page while a download is pending;
 * stopThreads, logout and onStop reset them and interrupt running work.
 */
package soltedor.products.arabic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import soltedor.products.arabic.helper.FacebookItem;
import soltedor.products.arabic.helper.FacebookListAdapter;
import soltedor.products.arabic.helper.FacebookSessionManager;
import soltedor.products.arabic.helper.ProfilePicturesCache;
import soltedor.products.util.StringUtil;

public class FacebookFragment extends Fragment{
	private ArrayAdapter<FacebookItem> dataAdapter;
	private EditText facebook_status_edit;
	private TextView facebook_status_textview;

	/**
	 * Static, so the token and expiry set on it in onActivityCreated, or after authorize, are seen
	 * by every instance and by the posting task.
	 */
	private static Facebook facebook =	new Facebook("YOUR_FACEBOOK_APP_ID");
	/**
	 * Sent as the "limit" parameter for both a full refresh and each further page, so one request
	 * returns at most 25 posts.
	 */
	private final int pagingSize = 25;
	/**
	 * These two flags are set by displayFeed and cleared by GetFeedsCallBack or stopThreads; while
	 * either is true, onScroll starts no new download.
	 */
	boolean isLoadingMore=false;
	boolean isRefresh=false;
	private Thread downloadingDataThread;
	private Handler handler;
	private String mFacebookToken;
	private boolean isLoggedIn=false;
	private PostStatusAsyncTask postStatusAsync;
	private TextView footerTextView;
	/**
	 * Holds the picture download threads started from GetFeedsCallBack, so stopThreads can
	 * interrupt them; the list is emptied each time stopThreads runs.
	 */
	private ArrayList<Thread> threads;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		threads = new ArrayList<Thread>();
		// The adapter and thread list are made here, before onCreateView attaches the adapter and
		// before any callback adds threads.
		dataAdapter = new FacebookListAdapter(getActivity(),R.layout.facebook_item, R.id.username);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.facebook_list, container, false);
		// Runs before setAdapter, so the footer is added before the adapter is set, which older
		// ListView versions require; it also sets footerTextView, which displayFeed and authorize
		// write to.
		adjustHeaderFooter(v,inflater);

		ListView facebookListView = (ListView) v.findViewById(R.id.facebookListView);
		facebookListView.setAdapter(dataAdapter);
		
		facebookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				Intent intent = new Intent(getActivity().getApplicationContext(),FacebookFeedActivity.class);
				FacebookItem item = (FacebookItem) parent.getItemAtPosition(position);
				// A click on the footer row gives null here, because addFooterView(View) registers
				// the footer with no data object, so that click opens nothing.
				if (item !=null)
				{
					String userName=item.userName;
					String fromId = item.fromId;
					String desc= item.description;
					String thumbnail = item.thumbnail;
					String postId = item.id;
					String text = item.text;
					Date date = item.createdAt;
					String title = item.title;
					int commentsCount= item.commentsCount;
					int likesCount= item.likesCount;
					
					intent.putExtra("LikesCount", likesCount);
					intent.putExtra("CommentsCount", commentsCount);
					intent.putExtra("title", title);
					// The date goes as a GMT string, or as a null extra when the post's
					// created_time could not be parsed.
					intent.putExtra("createdAt", (date==null?null:date.toGMTString()));
					intent.putExtra("text",text);
					intent.putExtra("id",postId);
					intent.putExtra("thumbnail", thumbnail);
					intent.putExtra("description", desc);
					intent.putExtra("fromId", fromId);
					intent.putExtra("userName", userName);
					startActivity(intent);
				}
			}           
		});	
		Button b = (Button) v.findViewById(R.id.post_facebook_status);
		b.setOnClickListener(new onPostClickListner());
		facebook_status_edit = (EditText)v.findViewById(R.id.compose_facebook_status); 
		facebook_status_textview = (TextView)v.findViewById(R.id.post_facebook_status_show); 
		facebook_status_edit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Each edit is passed through StringUtil.adjustArabicText and shown in the preview
				// TextView, which onActivityCreated gives the bundled Arabic font.
				String temp = StringUtil.adjustArabicText(s.toString()).text;
				facebook_status_textview.setText(temp);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/arabic.ttf");
		facebook_status_textview.setTypeface(face);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());     
		// With nothing stored, the token is "" and the expiry is -1; setting these on the client
		// before the isSessionValid check decides between showing the feed and prompting a login.
		mFacebookToken = prefs.getString("FacebookToken", "");
		long FacebookTokenExpires = prefs.getLong("FacebookTokenExpires", -1);
		facebook.setAccessExpires(FacebookTokenExpires);
		facebook.setAccessToken(mFacebookToken);       
		if (!facebook.isSessionValid()) {
			isLoggedIn = false;
			isRefresh = false;
			isLoadingMore = false;
			stopThreads();
			// The list is emptied and all work stopped before prompting, so no feed from an
			// earlier session stays on screen behind the login.
			dataAdapter.clear();
			
			footerTextView.setText(R.string.login_plz);
			authorizeFacebookAndDisplayFeed(true); // refresh after connecting
		}else {
			isLoggedIn = true;
			displayFeed(mFacebookToken,true);
		}   
	}

	
	/**
	 * True only while an authorize dialog is open; each listener callback clears it, and onStop
	 * reads it to know whether cancelAuth is needed.
	 */
	private boolean facebook_authorizing;
	@Override
	public void onStop()
	{
		if(facebook_authorizing)
		{
			facebook.cancelAuth();
			facebook_authorizing = false;
		}
		// Interrupts the feed and picture threads and cancels a pending post, so no callback
		// updates this fragment once it has stopped.
		stopThreads();
		if (postStatusAsync != null)
		{
			postStatusAsync.cancel(true);
		}
		super.onStop();
	}
	
	/**
	 * Clearing both flags lets a later scroll or refresh start a new download, even when an
	 * interrupted thread never delivers its response.
	 */
	private void stopThreads() {
		isRefresh = false;
		isLoadingMore = false;
		if (downloadingDataThread != null && downloadingDataThread.isAlive())
		{
			downloadingDataThread.interrupt();
		}
		for (int i=0; i<threads.size(); i++)
		{
			if (threads.get(i).isAlive())
				threads.get(i).interrupt();
		}
		threads.clear();
	}
	
	
	private void adjustHeaderFooter(View v, LayoutInflater inflater) {
		ListView facebookListView = (ListView)v.findViewById(R.id.facebookListView);

		// The footer is inflated without a parent, and its TextView serves as the list's status
		// line: login prompt, refreshing or loading more.
		final View footerView =  inflater.inflate(R.layout.list_footer, null, false);
		facebookListView.addFooterView(footerView);
		facebookListView.setOnScrollListener(new FacebookOnScollListener());      
		footerTextView = (TextView)footerView.findViewById(R.id.list_footer);
	}

	/**
	 * Interrupts any running download first; with refresh true the next response replaces the
	 * list, and otherwise it is appended as the next page.
	 */
	private void displayFeed(String accessToken,boolean refresh) {
		if (downloadingDataThread!=null && downloadingDataThread.isAlive())
		{
			isRefresh = false;
			isLoadingMore = false;
			downloadingDataThread.interrupt();
		}
		if (refresh)
		{
			isRefresh =  true;
			if (footerTextView != null)
				footerTextView.setText(R.string.refreshing);
		}
		else
		{
			isLoadingMore =  true;
			if (footerTextView != null)
				footerTextView.setText(R.string.loading_more);
		}
		// A new Handler is made on every call, so GetFeedsCallBack can tell this download's
		// message from an older one by comparing the message target with the current handler
		// field.
		handler = new Handler(new GetFeedsCallBack());
		downloadingDataThread = new Thread(new LoadFacebookData(accessToken,handler,refresh));
		downloadingDataThread.start();
		
	}

	/**
	 * Performs one me/home request on a worker thread and always sends a message back, with the
	 * response or with the exception text, so the loading flag is cleared either way.
	 */
	class LoadFacebookData implements Runnable 
	{
		private String token;
		private Handler handler;
		private boolean refreshing;
		
		public LoadFacebookData(String token, Handler handler, boolean refreshing) {
			this.token = token;
			this.handler = handler;
			this.refreshing = refreshing;
		}

		@Override
		public void run() 
		{
			try 
			{
				Bundle bundle = new Bundle();
				bundle.putString("access_token", token);
				if (!refreshing)// pages with "until" as a unix timestamp in seconds
				{
					// The next page is requested with "until" set to the time of the last post
					// held; with no posts yet, no "until" is sent and the newest page comes back.
					if (dataAdapter.getCount() > 0)
					{
						Date lastDate = dataAdapter.getItem(dataAdapter.getCount()-1).createdAt;
						String last;
						if (lastDate != null)
							last = dataAdapter.getItem(dataAdapter.getCount()-1).createdAt.getTime()+"";
						else
							last = new Date().getTime()+"";
						// getTime() gives milliseconds, so keeping the first ten digits of a
						// 13-digit value turns it into seconds: 1300000000123 becomes
						// "1300000000".
						last = last.substring(0,10);
						bundle.putString("until",last );
					}
					bundle.putString("limit", pagingSize+"");
					String response = facebook.request("me/home", bundle);
					// what 1 means append a page and what 2 means replace the list. The handler
					// was built in displayFeed, so GetFeedsCallBack runs on that thread, not this
					// one.
					Message msg = handler.obtainMessage(1, 0,0, response);
					msg.sendToTarget();
				}
				else
				{
					bundle.putString("limit", pagingSize+"");
					String response = facebook.request("me/home", bundle);
					Message msg = handler.obtainMessage(2, 0,0, response);
					msg.sendToTarget();
				}
			} catch (MalformedURLException e) 
			{
				e.printStackTrace();
				// not JSON, so GetFeedsCallBack clears the loading flags
				handler.obtainMessage(refreshing ? 2 : 1, 0, 0, e.toString()).sendToTarget();
			} catch (IOException e) {
				e.printStackTrace();
				handler.obtainMessage(refreshing ? 2 : 1, 0, 0, e.toString()).sendToTarget();
			}
		}
	}	
	
	/**
	 * stopThreads runs first so the flags are clear and old threads are interrupted before a new
	 * download or a login starts.
	 */
	private void refresh() {
		stopThreads();
		if (!facebook.isSessionValid()) {
			isLoggedIn = false;
			authorizeFacebookAndDisplayFeed(true);
		} else {
			displayFeed(mFacebookToken,true);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.main_menu, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		 // Menu state follows the client's session: with no valid session, refresh is hidden and
		 // the logout item is relabelled "Login".
		 MenuItem refresh = menu.findItem(R.id.referesh);
		 MenuItem logout = menu.findItem(R.id.logout);
		 if (!facebook.isSessionValid()) 
		 {
			 refresh.setVisible(false);
			 logout.setTitle("Login");
		 }
		 else
		 {
			 refresh.setVisible(true);
			 logout.setTitle("Logout");
		 }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch(item.getItemId())
		{
		case R.id.referesh: {
			refresh();
			break; 
		}
		case R.id.logout: {
			// This choice uses isLoggedIn, which is set only by onActivityCreated, the authorize
			// callback, refresh and logout, not by checking the session again.
			if (!isLoggedIn) {
				authorizeFacebookAndDisplayFeed(true);
			}
			else	
				logout();
			break; 
		}
		default: {
			handled = super.onOptionsItemSelected(item);
		}
		}
		return handled;
	}
	
	/**
	 * Clears local state, the stored token and the client session, then opens the login prompt
	 * straight away.
	 */
	private void logout() {	
		isLoggedIn = false;
		isRefresh = false;
		isLoadingMore = false;
		stopThreads();
		// With handler null, no message still queued from an earlier download matches it, so
		// GetFeedsCallBack drops each one.
		handler = null;
		dataAdapter.clear();

		// Log out the user.
		FacebookSessionManager.clearFBToken(getActivity().getApplicationContext());
		try {
			facebook.logout(getActivity().getApplicationContext());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		authorizeFacebookAndDisplayFeed(true);
	}

	private void authorizeFacebookAndDisplayFeed(boolean refresh) {
		// Asks for feed reading, mailbox reading and publishing permissions; the listener keeps
		// the new token through FacebookSessionManager and then loads the feed.
		String[] permissions = { "read_stream","read_mailbox","publish_stream" };
		facebook_authorizing = true;
		final boolean refreshState = refresh;
		footerTextView.setText(R.string.login_plz);
		final Context appContext = getActivity().getApplicationContext();
		facebook.authorize(getActivity(), permissions, -1, new Facebook.DialogListener(){
			@Override
			public void onComplete(Bundle values) {
				facebook_authorizing = false;
				Log.w(this.getClass().getName(), "Facebook.authorize Complete: ");
				String token = facebook.getAccessToken();
				FacebookSessionManager.saveFBToken(token, facebook.getAccessExpires(), appContext);
				isLoggedIn  = true;
				// refreshState keeps the caller's refresh argument for use inside the listener,
				// which runs after authorize has returned.
				displayFeed(token,refreshState);
			}

			@Override
			public void onFacebookError(FacebookError error) {
				facebook_authorizing = false;
				Log.w(this.getClass().getName(), "FacebookError: " + error.toString());
			}
			@Override
			public void onError(DialogError e) {
				facebook_authorizing = false;
				Log.w(this.getClass().getName(), "DialogError");
			}
			@Override
			public void onCancel() {
				facebook_authorizing = false;
				Log.w(this.getClass().getName(), "onCancel");
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the activity result to the client so an authorization that went through another
		// activity can finish and call the DialogListener.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	//linear list view 	load more as needed
	class FacebookOnScollListener implements AbsListView.OnScrollListener
	{
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount)
		{
			// totalItemCount includes the footer row, so the next page loads once the footer comes
			// into view: with 26 rows, first 20 and 6 visible, 20 + 6 equals 26.
			int lastInScreen = firstVisibleItem + visibleItemCount;
			if((facebook.isSessionValid()) && (!FacebookFragment.this.isLoadingMore)&& (!FacebookFragment.this.isRefresh) &&(lastInScreen == totalItemCount))
			{
				Log.w(this.getClass().getName(), "should load more");
				displayFeed(mFacebookToken,false);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}
	//Handle the responses of fetching data
	class GetFeedsCallBack implements Handler.Callback
	{
		@Override
		public boolean handleMessage(final Message msg)
		{	    		   
			JSONObject jsonResponse;
			// An interrupted download may still answer; only the latest one is shown.
			if (msg.getTarget() != handler)
				return false;
			// Holds either the JSON body or, after a failed request, the exception text, which
			// does not parse and lands in the JSONException branch.
			String response = (String)msg.obj;
			try 
			{
				Log.w("QUIN", response);
				jsonResponse = new JSONObject(response);
				// A response without paging lands in the JSONException branch. The last page has
				// no paging.next; its posts are read all the same.
				jsonResponse.getJSONObject("paging");
				JSONArray feedData =jsonResponse.getJSONArray("data");
				List<FacebookItem> fbFeeds = new LinkedList<FacebookItem>();
				for (int i = 0; i < feedData.length(); i++) 
				{
					JSONObject feedItem = feedData.getJSONObject(i);
					if(feedItem != null)
					{
						String feedType  = feedItem.getString("type");
						// Only posts with a "message" become list items; all other posts in the
						// page are skipped, so a page can add fewer than pagingSize rows.
						if(feedItem.has("message"))
						{
							String fromID = feedItem.getJSONObject("from").getString("id");
							String from = feedItem.getJSONObject("from").getString("name");
							String message = feedItem.getString("message");
							String id = feedItem.getString("id");
							String creationDate = feedItem.getString("created_time");
							String feedName = null;
							if (feedItem.has("name"))
								feedName = feedItem.getString("name");
							
							String pictureUrl = null;
							if (feedItem.has("picture"))
								pictureUrl = feedItem.getString("picture");
							int likesCount=0,commentsCount = 0;
							if (feedItem.has("likes"))
								likesCount = feedItem.getJSONObject("likes").getInt("count");
							if (feedItem.has("comments"))
								commentsCount = feedItem.getJSONObject("comments").getInt("count");
							String desc = null;
							// Picture posts take their text from "caption" and every other type
							// from "description"; when the field is missing the text stays null.
							if (feedType.equals("picture"))
							{
								 if (feedItem.has("caption"))
									desc = feedItem.getString("caption");
							}
							else
							{
								if (feedItem.has("description"))
									desc = feedItem.getString("description");								
							}
								
							// On a parse failure createdAt stays null, and LoadFacebookData then
							// uses the current time for "until" when this post is the last one in
							// the list.
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
							Date createdAt = null;
							try 
							{
								createdAt = dateFormat.parse(creationDate);
							} catch (ParseException e) 
							{
								e.printStackTrace();
							}
							// The author's profile picture URL is built from the sender id and is
							// downloaded only when ProfilePicturesCache has no image for it.
							String url = "http://graph.facebook.com/"+fromID+"/picture";
							if (ProfilePicturesCache.getImage(url) == null)
							{
								// This Handler is bound to the thread running this callback, so
								// the download thread's notifyDataSetChanged runs there and not on
								// the download thread.
								Handler handler =  new Handler();
								Thread t = new Thread(new LoadFacebookImage(handler,url));
								threads.add(t);
								t.start();
							}								
							if (pictureUrl != null)
							{
								if (ProfilePicturesCache.getImage(pictureUrl) == null)
								{
									Handler handler =  new Handler();
									Thread t = new Thread(new LoadFacebookImage(handler,pictureUrl));
									threads.add(t);
									t.start();
								}
							}
							FacebookItem feed = new FacebookItem(id, from, message, createdAt, fromID, desc, feedName, pictureUrl, likesCount, commentsCount);
							fbFeeds.add(feed); 								
						}
					}
				}
				// Only after every post has been parsed is the adapter changed, so a JSONException
				// partway through the page leaves the list as it was.
				if (msg.what ==1) 
				{
					for(FacebookItem feed:fbFeeds)
					{
						dataAdapter.add(feed);
					}
					isLoadingMore = false;
				}
				else if(msg.what == 2)
				{
					dataAdapter.clear();
					for(FacebookItem feed:fbFeeds)
					{
						dataAdapter.add(feed);
					}
					isRefresh = false;
				}
			} 
			catch (JSONException e) 
			{
				isLoadingMore = false;
				isRefresh = false;
				e.printStackTrace();
			}			
			return false;
		}
	}
	
	/**
	 * Downloads and decodes one image, stores it in ProfilePicturesCache under its URL, and asks
	 * the list to redraw when decoding gave a bitmap.
	 */
	class LoadFacebookImage implements Runnable 
	{
		private Handler handler;
		private String url;
		public LoadFacebookImage(Handler handler,String url) 
		{
			this.handler = handler;
			this.url = url;
		}

		@Override
		public void run() 
		{
			try 
			{
				URL newurl = new URL(url); 
				InputStream in = newurl.openConnection() .getInputStream();
				Bitmap image = BitmapFactory.decodeStream(in);    
				in.close();
				// The result is stored under its URL even when decoding gave null.
				ProfilePicturesCache.putImage(url, image);
				
				if(image!=null)
				{
					handler.post(new Runnable(){
						@Override
						public void run(){
							dataAdapter.notifyDataSetChanged();
						}});
				}
				else
					Log.w(this.getClass().getName(), "error in image and url: " + url);
			} 
			catch (MalformedURLException e) 
			{
				Log.w("QUIN", "url: " + url);
				e.printStackTrace();
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Reads the composed status, hides the soft keyboard, and posts the text only when it is not
	 * empty.
	 */
	class onPostClickListner implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			switch (v.getId())
			{
			case R.id.post_facebook_status:
			{
				final String status =facebook_status_edit.getText().toString();
				InputMethodManager im = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(facebook_status_edit.getWindowToken() , 0);
				if (status != null && !status.equals(""))
				{
					postStatus(status);
				}
				break;
			}
			}
		}	
	}
	
	/**
	 * Cancelling the earlier task keeps its onPostExecute from running, because AsyncTask calls
	 * onCancelled in its place, so only the newest post can clear the field and refresh.
	 */
	private void postStatus(String status)
	{
		if (postStatusAsync != null)
		{
			postStatusAsync.cancel(true);
		}
		postStatusAsync = new PostStatusAsyncTask(status);
		postStatusAsync.execute();
	}

	class PostStatusAsyncTask extends AsyncTask<Void, Void, String>
	{
		private String status;
		public PostStatusAsyncTask(String status)
		{
			this.status = status;
		}
		@Override
		protected String doInBackground(Void... params) {
			String response=null;
			if (facebook.isSessionValid())
			{
				if (facebook.getAccessExpires() == 0 || facebook.isSessionValid()) 
				{
					try 
					{
						Bundle bundle = new Bundle();
						bundle.putString("access_token", facebook.getAccessToken()); 
						bundle.putString("message", status);
						response = facebook.request("me/feed",bundle,"POST");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return response;
		}
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (result != null && !result.equals(""))
			{
				try {
					JSONObject JSO = new JSONObject(result);
					String id = JSO.getString("id");
					if (id != null && !id.equals(""))
					{
						facebook_status_edit.setText("");
						refresh();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
