/*
 * Shows one feed post, passed in through Intent extras, as the header of a comment list, then
 * loads that post's comments from the Facebook Graph API page by page and lets the user post new
 * ones. onCreate builds the views and calls setHeader, then checkAndAuthorizeAndDisplayComments,
 * which applies the stored token (authorizing first if the session is invalid) and calls
 * displayComments. That starts a LoadFacebookComments thread whose response reaches
 * CommentsCallBack on the UI thread. Posting runs sendComment on a thread, then OnCommentCallBack
 * (what 0), then getComment, then OnCommentCallBack again (what 1), which appends the new comment.
 * The static facebook object, pageNumber, commentsCount, isLoading, loadingMore and the threads
 * list are shared across these steps, and onStop interrupts the running threads.
 */
package soltedor.products.arabic;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import soltedor.products.arabic.helper.FacebookComment;
import soltedor.products.arabic.helper.FacebookCommentsListAdapter;
import soltedor.products.arabic.helper.FacebookSessionManager;
import soltedor.products.arabic.helper.ProfilePicturesCache;
import soltedor.products.util.StringUtil;

public class FacebookFeedActivity extends Activity{
	/**
	 * Matches a run of one or more Arabic-block characters; setHeader uses find(), so a single
	 * Arabic run anywhere in the user name selects the Arabic font at size 18, and any other name
	 * gets the bold font at size 15.
	 */
	private static final Pattern ARABIC_PATTERN = Pattern.compile("\\p{IsArabic}+");
	private final int LIKES_DIALOG = 0;
	
	/**
	 * pageSize is both the Graph "limit" of each request and the step used to move the offset
	 * back; pageNumber counts loaded pages from 1 and is advanced only by CommentsCallBack.
	 */
	private final int pageSize = 20;
	private int pageNumber = 1;
	
	/**
	 * Set by displayComments and cleared by CommentsCallBack; the more-comments button ignores
	 * clicks while it is true.
	 */
	private boolean isLoading;
	
	/**
	 * False for the first load, so results are appended in order; the more-comments button sets it
	 * true, so later pages are prepended as older comments.
	 */
	private boolean loadingMore;
	
	/**
	 * Starts from the "CommentsCount" extra and drives both the request offset and the hiding of
	 * the more-comments button; it grows when a comment is posted or when the adapter holds more
	 * than this count.
	 */
	private int commentsCount;
	
	private FacebookCommentsListAdapter dataAdapter;
	
	/**
	 * Static, so every instance of this activity shares one session object; each load re-applies
	 * the token stored in preferences to it.
	 */
	private static Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	
	private String thumbnail;
	private String id;
	private ArrayList<String> likes;
	private EditText sendCommentEditText;
	private TextView commentTextView;
	private TextView commentsCountTextView;
	
	private boolean facebook_authorizing;
	/**
	 * Holds the picture-download and comment-fetch threads so onStop can interrupt them; entries
	 * are only removed by stopThreads.
	 */
	private ArrayList<Thread> threads;
	private Thread sendCommentThread;
	private Button showHide;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook_comments_list);
        setTitleFromActivityLabel (R.id.title_bar_text);
        
        Typeface face = Typeface.createFromAsset(this.getAssets(), "fonts/arabic.ttf");
        
        commentTextView = (TextView) this.findViewById(R.id.send_comment_show);
        commentTextView.setTypeface(face);
        
        sendCommentEditText = (EditText) this.findViewById(R.id.compose_comment);
        sendCommentEditText.setTypeface(face);
        // Mirrors each edit into commentTextView after StringUtil.adjustArabicText, so the user
        // sees the text as it will be displayed.
        sendCommentEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String temp = StringUtil.adjustArabicText(s.toString()).text;
				commentTextView.setText(temp);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
        
        final Button sendCommentButton = (Button) this.findViewById(R.id.send_comment);
        sendCommentButton.setOnClickListener(new onSendCommentListner());
        
        showHide = (Button) this.findViewById(R.id.show_hide_button);
        
        
        threads = new ArrayList<Thread>();        
        dataAdapter = new FacebookCommentsListAdapter(this, R.layout.facebook_comment_item, R.id.facebook_comment_username);
        final ListView commentsListView = (ListView) findViewById(R.id.facebook_feed_comments_list);
        // setHeader calls addHeaderView, which runs here before setAdapter, the order older
        // ListView versions require.
        setHeader();
       
        commentsListView.setAdapter(dataAdapter);
        
        loadingMore = false;
        
        // Starts the first comments load; this call reads the token from preferences itself before
        // checking the session.
        checkAndAuthorizeAndDisplayComments();
        
        // Applies the same stored token and expiry again; checkAndAuthorizeAndDisplayComments has
        // already applied them in the same way before it decided whether to authorize.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String mFacebookToken = prefs.getString("FacebookToken", "");
		long FacebookTokenExpires = prefs.getLong("FacebookTokenExpires", -1);
		facebook.setAccessExpires(FacebookTokenExpires);
		facebook.setAccessToken(mFacebookToken);
		
    }
    
    @Override
	protected void onStop() {
    	// A pending authorization is cancelled and the flag reset before the threads are stopped.
    	if(facebook_authorizing) {
    		facebook.cancelAuth();
    		facebook_authorizing=false;
    	}
    	stopThreads();
		super.onStop();
	}

	/**
	 * Threads are only interrupted, never joined, so a request already under way can still finish
	 * and post its message.
	 */
	private void stopThreads() {
		if(sendCommentThread!=null && sendCommentThread.isAlive()) {
    		sendCommentThread.interrupt();
    	}
		for(int i=0;i<threads.size();i++) {
			if(threads.get(i).isAlive())
				threads.get(i).interrupt();
		}
		threads.clear();
	}

	@SuppressWarnings("deprecation")
	private void setHeader() {
    	LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
    	// Inflated with no parent because it is attached later as the ListView header.
    	View headerview = inflater.inflate(R.layout.facebook_feed, null, false);
		
    	Intent intent = getIntent();
        String userName = intent.getStringExtra("userName");
		String fromId = intent.getStringExtra("fromId");
		String desc = intent.getStringExtra("description");
		thumbnail = intent.getStringExtra("thumbnail");
		id = intent.getStringExtra("id");
		String text = intent.getStringExtra("text");
		String date = intent.getStringExtra("createdAt");
		String title = intent.getStringExtra("title");
		// Both counts default to 0 when the extra is absent, which also hides the more-comments
		// button.
		commentsCount = intent.getIntExtra("CommentsCount", 0);
		int likesCount = intent.getIntExtra("LikesCount", 0);
		
		Typeface typeface = Typeface.createFromAsset(this.getAssets(), "fonts/arabic.ttf");
		Typeface typefaceBold = Typeface.createFromAsset(this.getAssets(), "fonts/VeraBd.ttf");
			
    	ImageView profileImage = (ImageView) headerview.findViewById(R.id.facebook_feed_profileImage);
		ImageView feedThumbnail = (ImageView) headerview.findViewById(R.id.facebook_feed_thumbnail);
        TextView username = (TextView) headerview.findViewById(R.id.facebook_feed_username);
        TextView itemAge = (TextView) headerview.findViewById(R.id.facebook_feed_item_age);
        TextView itemText = (TextView) headerview.findViewById(R.id.facebook_feed_itemText);
        TextView feedTitle = (TextView) headerview.findViewById(R.id.facebook_feed_title);
        TextView feedDesc = (TextView) headerview.findViewById(R.id.facebook_feed_descreption);
        TextView comments = (TextView) headerview.findViewById(R.id.facebook_feed_comment_cout);
        commentsCountTextView = comments;
        TextView likes = (TextView) headerview.findViewById(R.id.facebook_feed_likes_count);
        
        // Header pictures are only read from ProfilePicturesCache; unlike comment pictures, no
        // download thread is started for them here.
        String url = "http://graph.facebook.com/" + fromId + "/picture";
		Bitmap image = ProfilePicturesCache.getImage(url);
		profileImage.setImageBitmap(image);
		
		Bitmap thumbnailBit = ProfilePicturesCache.getImage(thumbnail);
		feedThumbnail.setImageBitmap(thumbnailBit);
        
        username.setText(StringUtil.adjustArabicText(userName).text);
        itemText.setText(StringUtil.adjustArabicText(text).text);
        feedTitle.setText(StringUtil.adjustArabicText(title).text);
        feedDesc.setText(StringUtil.adjustArabicText(desc).text);
        comments.setText(commentsCount + " Comments");
        likes.setText(likesCount + " Likes");
        
        itemText.setTypeface(typeface);
        feedTitle.setTypeface(typeface);
        feedDesc.setTypeface(typeface);
        
        if(ARABIC_PATTERN.matcher(userName).find()) {
        	username.setTypeface(typeface);
        	username.setTextSize(18);
        }
        else {
        	username.setTypeface(typefaceBold);
        	username.setTextSize(15);
        }
        
        // Stays empty when there is no "createdAt" extra. Only the largest unit is shown,
        // truncated: 5400 seconds gives hours 1, so "1 hour"; 90 seconds gives hours 0 and minutes
        // 1, so "1 minute".
        String fbItemAgeString = "";
        if (date != null) {
        	Date currentDate = new Date();
        	Date createdAt = new Date(date);
        	// The age is cast to int seconds, so an age of about 68 years or more overflows.
        	int timeInSeconds = (int) ((currentDate.getTime() - createdAt.getTime()) / 1000); 
        	int hours = timeInSeconds / 3600;
        	int minutes = timeInSeconds / 60;
        	int seconds = timeInSeconds;
        	// Show age in hours, minutes or seconds
        	if (hours > 0)
        		fbItemAgeString = hours + (hours == 1 ? " hour" : " hours");
        	else if (minutes > 0)
        		fbItemAgeString = minutes
        				+ (minutes == 1 ? " minute" : " minutes");
        	else
        		fbItemAgeString = seconds
        				+ (seconds == 1 ? " second" : " seconds");
        }
        itemAge.setText(fbItemAgeString);
        
        Button viewComments = (Button) headerview.findViewById(R.id.facebook_feed_view_more_comments);
        ButtonClickListner listner = new ButtonClickListner();
        
        // With pageSize or fewer comments the first page holds all of them, so the button is not
        // needed.
        if (commentsCount<=pageSize){
			viewComments.setVisibility(View.GONE);
        }
        else {
        	viewComments.setOnClickListener(listner);
        }
        
        ListView commentsListView = (ListView) findViewById(R.id.facebook_feed_comments_list);
        commentsListView.addHeaderView(headerview);
	}
    
    /**
     * Applies the stored token. If the session is invalid it requests three permissions; on
     * success the token is saved through FacebookSessionManager and the comments load. An error or
     * cancel only clears the flag and logs, so no comments are loaded.
     */
    public void checkAndAuthorizeAndDisplayComments() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String mFacebookToken = prefs.getString("FacebookToken", "");
		long FacebookTokenExpires = prefs.getLong("FacebookTokenExpires", -1);
		
		facebook.setAccessExpires(FacebookTokenExpires);
		facebook.setAccessToken(mFacebookToken);
		if(!facebook.isSessionValid()){
		
			final String[] permissions = {   "read_stream",
					  						 "read_mailbox",
					   "publish_stream",};
			facebook_authorizing=true;
			facebook.authorize(this, permissions,-1, new Facebook.DialogListener() {
				
				@Override
				public void onComplete(Bundle values) {
					facebook_authorizing=false;
					Log.w(getClass().getName(), "Facebook.authorize Complete: ");
					String token = facebook.getAccessToken();
					FacebookSessionManager.saveFBToken(token, facebook.getAccessExpires(), getApplicationContext());
					
					displayComments();
				}
				
				@Override
				public void onFacebookError(FacebookError error) {
					facebook_authorizing=false;
					Log.w(getClass().getName(), "FacebookError: " + error.toString());
				}
				
				@Override
				public void onError(DialogError e) {
					facebook_authorizing=false;
					Log.w(getClass().getName(), "DialogError");
				}
				
				@Override
				public void onCancel() {
					facebook_authorizing=false;
					Log.w(getClass().getName(), "onCancel");
				}
			});
		}else {
			displayComments();
		}	
    }
    
	/**
	 * The Handler is created on the calling UI thread, so CommentsCallBack runs there; the token
	 * is captured before the thread starts.
	 */
	private void displayComments() {
    	isLoading=true;
    	Handler handler = new Handler(new CommentsCallBack());
    	Thread t = new Thread(new LoadFacebookComments(facebook.getAccessToken(), handler));
    	t.start();
    	
    }
    
    /**
     * Sets loadingMore and goes through the authorization check again, so a lapsed session is
     * renewed before the next page is fetched.
     */
    class ButtonClickListner implements View.OnClickListener {
		 
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.facebook_feed_view_more_comments:
				if(!isLoading) {
					loadingMore=true;
					checkAndAuthorizeAndDisplayComments();
				}
				break;
			}
		}

	}
    
    /**
     * Toggles the compose area and swaps the button label; the soft keyboard is hidden only when
     * the area is being closed.
     */
    public void onClick(View v) {
    	switch(v.getId()){
    	case R.id.show_hide_button:
    		LinearLayout sendCommentLayout = (LinearLayout) findViewById(R.id.send_comment_layout);
    		if (sendCommentLayout.getVisibility()==View.VISIBLE){
    			sendCommentLayout.setVisibility(View.GONE);
    			((Button)v).setText(R.string.comment);
				InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(sendCommentEditText.getWindowToken(), 0);
    		}
    		else {
    			sendCommentLayout.setVisibility(View.VISIBLE);
    			((Button)v).setText(R.string.hide);
    		}
    		break;
    	}
    }

	@SuppressWarnings("unused")
	public void setTitleFromActivityLabel (int textViewId)
    {
    TextView tv = (TextView) findViewById (textViewId);
    if (tv != null) tv.setText (getTitle ());
    }
    
    /**
     * CLEAR_TOP brings an existing MainActivity in the task forward and finishes the activities
     * above it.
     */
    public void onHomeClick (View v)
	{
	Intent intent = new Intent (this, MainActivity.class);
	intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
	startActivity (intent);
	}
    
    /**
     * Parses the "data" array and keeps only entries that have "message". A date that fails to
     * parse leaves createdAt null. A profile picture missing from the cache starts a
     * LoadFacebookImage thread that refreshes the list when it arrives.
     */
    class CommentsCallBack implements Handler.Callback {
    	public boolean handleMessage(Message msg) {
			String response = (String)msg.obj;
			
			try {
				
				Log.w("QUIN",response);
				JSONObject jsonResponse = new JSONObject(response);
				
				ArrayList<FacebookComment> array = new ArrayList<FacebookComment>();
				JSONArray comments = jsonResponse.getJSONArray("data");
				
				for(int i=0;i<comments.length();i++) {
					JSONObject comment = comments.getJSONObject(i);
					if( comment.has("message") ) {
						String fromID = comment.getJSONObject("from").getString("id");
						String from = comment.getJSONObject("from").getString("name");
						String message = comment.getString("message");
						String id = comment.getString("id");
						String creationDate = comment.getString("created_time");
						
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
						Date createdAt = null;
						try {
							createdAt = dateFormat.parse(creationDate);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						
						String url = "http://graph.facebook.com/" + fromID + "/picture";
						Bitmap image = ProfilePicturesCache.getImage(url);
						if(image==null) {
							Handler handler = new Handler();
							Thread t = new Thread(new LoadFacebookImage(handler, url));
							threads.add(t);
							t.start();
						}
						FacebookComment commment = new FacebookComment(from, id, createdAt, message,fromID);
						array.add(commment);
					}
				}
				int len = array.size();
				// When loading more, prepend the older comments that are not shown yet
				if(loadingMore && dataAdapter.comments.size()>0) {
					// Walking the page backwards and inserting each older comment at index 0 keeps
					// the page's order. If the first shown id is "5" and the page holds
					// "3","4","5", then "5" is skipped, "4" goes in, then "3" in front of it. Ids
					// are compared as strings.
					String lastId = dataAdapter.comments.get(0).id;
					for(int j=len-1;j>=0;j--) {
						FacebookComment comment = array.get(j);
						if(comment.id.compareTo(lastId)<0)
							dataAdapter.comments.add(0,comment);
					}
				}
				else {
					// The first load, or a load into an empty adapter, appends comments in
					// response order.
					for(int j=0;j<len;j++) {
						dataAdapter.comments.add(array.get(j));
					}
				}
				
				// Hides the button once the loaded pages cover the count. With 45 comments, page 1
				// gives 20 and page 2 gives 40, both below 45, while page 3 gives 60, at or above
				// 45. If the adapter holds more than the count, the count is raised to match and
				// the header label is rewritten first.
				if(pageNumber*pageSize>= commentsCount || dataAdapter.getCount()>commentsCount ) {
					if(dataAdapter.getCount()>commentsCount) {
						commentsCount=dataAdapter.getCount();
						TextView commentsCount = (TextView) findViewById(R.id.facebook_feed_comment_cout);
						commentsCount.setText(FacebookFeedActivity.this.commentsCount + " Comments");
					}
					Button loadMoreCommentsButton = (Button) findViewById(R.id.facebook_feed_view_more_comments);
					loadMoreCommentsButton.setVisibility(View.GONE);
				}
				
				dataAdapter.notifyDataSetChanged();
				isLoading=false;
				// pageNumber only advances after a response parsed. A JSONException clears
				// isLoading, so the same page can be asked for again.
				pageNumber++;
				
			} catch (JSONException e) {
				e.printStackTrace();
				isLoading=false;
			}
			
		// Returning false lets the Handler's own handleMessage run too; these handlers are plain
		// Handler instances.
		return false;
		}  
    }
    
    /**
     * Downloads and decodes one picture on a worker thread and stores it in the cache even if
     * decoding gave null. The refresh is posted through a Handler created on the UI thread, so
     * notifyDataSetChanged runs there.
     */
    class LoadFacebookImage implements Runnable { 
		private Handler handler;
		private String url;
		
		public LoadFacebookImage(Handler handler, String url) {
			this.handler = handler;
			this.url = url;
		}
		
		@Override
		public void run() {
			try {
				URL newurl = new URL(url);
				InputStream in = newurl.openConnection().getInputStream();
				Bitmap image = BitmapFactory.decodeStream(in);
				in.close();
				ProfilePicturesCache.putImage(url,image);
				if(image!=null) { //post to UI thread
					handler.post(new Runnable() {
						public void run() {
							dataAdapter.notifyDataSetChanged();					
						}
					});
				} else {
					Log.w(this.getClass().getName(), "error in image and url: "+ url);
				}
			} catch (MalformedURLException e) {
				Log.w("QUIN","url: " + url);
				e.printStackTrace();
			} catch (SocketException e) { 
				Log.w("QUIN","SocketException url: " + url);
			} catch (IOException e) { 
				e.printStackTrace();
			} 
		}
	}
    
    /**
     * Pages are counted back from the newest comments. With 45 comments and limit 20, page 1 uses
     * offset 25, page 2 uses offset 5, and page 3 gives -15, clamped to 0; that page overlaps
     * earlier ones, and the id filter in CommentsCallBack drops the repeats.
     */
    class LoadFacebookComments implements Runnable { 
		private Handler handler;
		private String token;
		
		public LoadFacebookComments(String token, Handler handler) {
			this.token = token;
			this.handler = handler;
		}
		
		@Override
		public void run() {
			try {
				
				Bundle bundle = new Bundle();
				bundle.putString("access_token", token);
				// Pages are counted back from the newest comments
				int offset = commentsCount - pageSize*pageNumber;
				if(offset<0) {
					offset=0;
				}
				bundle.putString("offset", offset+"");
				bundle.putString("limit", pageSize+"");
				
				// A GET through the library to the post's comments edge, using the offset and
				// limit above.
				String response = facebook.request(id + "/comments", bundle);
				
				// The callback does not check what, only obj. On IOException the error text, which
				// is not JSON, is sent instead, so isLoading is cleared.
				Message msg = handler.obtainMessage(0,0,0,response);
				msg.sendToTarget();
				
				
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				handler.obtainMessage(0,0,0,e1.toString()).sendToTarget();
			} catch (IOException e1) {
				e1.printStackTrace();
				handler.obtainMessage(0,0,0,e1.toString()).sendToTarget();
			} 
			
		}
	}
    
    /**
     * Does nothing while the session is invalid. Otherwise it closes the compose area and
     * keyboard, then posts the text on sendCommentThread with a Handler built on the UI thread.
     */
    private class onSendCommentListner implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			if(facebook.isSessionValid()) {
				LinearLayout sendCommentLayout = (LinearLayout) findViewById(R.id.send_comment_layout);
				if(sendCommentLayout.getVisibility() == View.VISIBLE) {
					InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(sendCommentEditText.getWindowToken(), 0);
					sendCommentLayout.setVisibility(View.GONE);
					showHide.setText(R.string.comment);
				}
				
				final Handler onSendCommentHandler = new Handler(new OnCommentCallBack());
				sendCommentThread = new Thread (new Runnable() {
					public void run() {
						sendComment(sendCommentEditText.getText().toString(), onSendCommentHandler);
					}
				} );
				sendCommentThread.start();
			}
		}
	}
    
    private class OnCommentCallBack implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			// what codes: 0 = the POST returned and obj holds the new comment's id, 1 = the
			// fetched comment, -1 = sendComment failed.
			if(msg.what == 0) {
				sendCommentEditText.setText("");
				
				String response = (String) msg.obj;
				if(response!=null && !response.equals("")) {
					try {
						JSONObject commentIdJson = new JSONObject(response);
						String id = commentIdJson.getString("id");
						Handler handler = new Handler(new OnCommentCallBack());
						getComment(id, handler);
					} catch (JSONException e) {
						
						e.printStackTrace();
					}
				}
			}
			else if(msg.what == 1) {
				// Appends the fetched comment at the end of the list as the newest, then
				// increments commentsCount and updates the header label kept in
				// commentsCountTextView.
				String response = (String) msg.obj;
				if(response!=null && !response.equals("")) {
					try {
						JSONObject comment = new JSONObject(response);
						if(comment.has("message")) {
							
							String fromID = comment.getJSONObject("from").getString("id");
							String from = comment.getJSONObject("from").getString("name");
							String message = comment.getString("message");
							String id = comment.getString("id");
							String creationDate = comment.getString("created_time");
							
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
							Date createdAt = null;
							try {
								createdAt = dateFormat.parse(creationDate);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							
							String url = "http://graph.facebook.com/" + fromID + "/picture";
							Bitmap image = ProfilePicturesCache.getImage(url);
							if(image==null) {
								Handler handler = new Handler();
								Thread t = new Thread(new LoadFacebookImage(handler, url));
								threads.add(t);
								t.start();
							}
							FacebookComment commment = new FacebookComment(from, id, createdAt, message,fromID);
							dataAdapter.comments.add(commment);
							dataAdapter.notifyDataSetChanged();
							commentsCount++;
							commentsCountTextView.setText(commentsCount + " Comments");
						}
					} catch (JSONException e) {
						
						e.printStackTrace();
					}
				}
			}
			else if(msg.what==-1) {
				Toast.makeText(FacebookFeedActivity.this, "An error occurred, try again", Toast.LENGTH_LONG).show();
			}
			return false;
			}
		
	}
    
    /**
     * GETs a single comment by id on a thread tracked in threads and sends the reply as what 1. An
     * exception is only printed and sends no message; when the session is invalid nothing is sent.
     */
    private void getComment(final String commentId, final Handler handler) {
    	Thread t = new Thread( new Runnable() {
    		
			@Override
			public void run() {
				if(facebook.isSessionValid()) {
					try {
						Bundle bundle = new Bundle();
						bundle.putString("access_token", facebook.getAccessToken());

						String response = facebook.request(commentId, bundle);
						
						handler.obtainMessage(1, response).sendToTarget();
	
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
    	
    	threads.add(t);
		t.start();
	}
    
	/**
	 * Runs on sendCommentThread and POSTs the message to the post's comments edge, then sends the
	 * response as what 0. When the session is invalid, no message is sent at all.
	 */
	private void sendComment(String comment, Handler handler) {
		
    	if(facebook.isSessionValid()) {
			try {
				Bundle bundle = new Bundle();
				bundle.putString("access_token", facebook.getAccessToken());
				bundle.putString("message", comment);
				
				String response = facebook.request(id + "/comments", bundle, "POST");
				
				handler.obtainMessage(0, response).sendToTarget();
				
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				handler.obtainMessage(-1, null).sendToTarget();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				handler.obtainMessage(-1, null).sendToTarget();
			} catch (IOException e) {
				e.printStackTrace();
				handler.obtainMessage(-1, null).sendToTarget();
			} catch (Exception e) {
				handler.obtainMessage(-1, null).sendToTarget();
				
			}
    	}
	}

}
