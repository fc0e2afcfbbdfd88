/*
 * Lists the signed-in user's Facebook inbox threads and opens a tapped thread in
 * FacebookInboxConversation. onActivityCreated calls checkAndAuthorizeAndGetMessages, which copies
 * the saved token from the default SharedPreferences into the shared Facebook object, then either
 * opens the login dialog or starts LoadInboxMessagesRunnable on a background thread. That thread
 * sends the raw "me/inbox" response to inboxHandler, whose GetMessagesCallBack parses each thread
 * into a FacebookMessage on the UI thread, fills the adapter and starts a download thread for
 * every uncached profile picture. stopThreads interrupts the inbox and picture threads on refresh
 * and in onStop, and the footer shows refreshing, a login prompt, or nothing.
 */
package soltedor.products.arabic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import soltedor.products.arabic.helper.FacebookComment;
import soltedor.products.arabic.helper.FacebookMessage;
import soltedor.products.arabic.helper.FacebookMessageAdapter;
import soltedor.products.arabic.helper.FacebookSessionManager;
import soltedor.products.arabic.helper.FacebookTemporerData;
import soltedor.products.arabic.helper.ProfilePicturesCache;

public class FacebookInboxFragment extends ListFragment {


    /**
     * Static, so all instances share one session; checkAndAuthorizeAndGetMessages reloads its
     * token and expiry from preferences on every check.
     */
    private static Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

    /**
     * Chooses what the logout menu item does: log out when true, start the login flow when false.
     */
    private boolean isLoggedIn = false;

    private ArrayAdapter<FacebookMessage> dataAdapter;
    /**
     * The latest inbox fetch; replaced by each getInboxMessages call.
     */
    private Thread downloadingDataThread;
    /**
     * True while the login dialog is pending, so onStop knows to cancel it.
     */
    private boolean facebook_authorizing;

    /**
     * Picture-download threads started by GetMessagesCallBack; emptied by stopThreads.
     */
    private ArrayList<Thread> threads;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are never
        // called.
        setHasOptionsMenu(true);

        // Created once here, so the list's data outlives a recreated view.
        dataAdapter = new FacebookMessageAdapter(getActivity(),
                R.layout.facebook_inbox_item);
        threads = new ArrayList<Thread>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The ListFragment's default view, which holds the list under android.R.id.list that
        // adjustHeaderFooter looks up.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The footer is added before setListAdapter, the same order the conversation screen keeps
        // for its header.
        adjustHeaderFooter(v, inflater);

        setListAdapter(dataAdapter);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so footerTextView exists when the check writes the refreshing
        // or login text.
        checkAndAuthorizeAndGetMessages();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem refresh = menu.findItem(R.id.referesh);
        MenuItem logout = menu.findItem(R.id.logout);
        // Menu state follows session validity: without a valid session refresh is hidden and the
        // logout item is relabelled "Login".
        if (!facebook.isSessionValid()) {
            refresh.setVisible(false);
            logout.setTitle("Login");
        } else {
            refresh.setVisible(true);
            logout.setTitle("Logout");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean invoked = false;
        switch (item.getItemId()) {
            case R.id.referesh:
                // Old downloads are stopped before a fresh fetch replaces the list.
                stopThreads();
                checkAndAuthorizeAndGetMessages();
                invoked = true;
                break;
            case R.id.logout:
                // The same item serves both actions, chosen by isLoggedIn rather than by the menu
                // label.
                if(isLoggedIn){
                    logout();
                } else {
                    checkAndAuthorizeAndGetMessages();
                }



                invoked = true;
                break;
            default:
                invoked = super.onOptionsItemSelected(item);
        }

        return invoked;
    }


    private void logout()
    {
        isLoggedIn = false;

        // Clears the list first, so no rows from the old account stay on screen.
        dataAdapter.clear();

        FacebookSessionManager.clearFBToken(getActivity()
                .getApplicationContext());
        try {
            facebook.logout(getActivity().getApplicationContext());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Rechecks the stored token; an invalid session leads straight to the login dialog.
        checkAndAuthorizeAndGetMessages();
    }

    @Override
    public void onStop() {
        if (facebook_authorizing) {
            // Closes a pending login dialog so it does not outlive the stopped screen.
            facebook.cancelAuth();
            facebook_authorizing = false;
        }

        stopThreads();

        super.onStop();
    }

    private void stopThreads() {
        // make sure to terminate all threads that are downloading data and images
        if (downloadingDataThread != null && downloadingDataThread.isAlive()) {
            // Interrupting only signals the thread; a network read already in progress is not
            // guaranteed to stop, so its response may still arrive.
            downloadingDataThread.interrupt();
        }

        for (int i = 0; i < threads.size(); i++) {
            if (threads.get(i).isAlive()) {
                threads.get(i).interrupt();
            }
        }
        // Threads still running after the interrupt are no longer tracked once the list is
        // cleared.
        threads.clear();
    }

    private void adjustHeaderFooter(View v, LayoutInflater inflater) {
        ListView list = (ListView) v.findViewById(android.R.id.list);

        // add footer
        View footerView = inflater.inflate(R.layout.list_footer, null, false);
        list.addFooterView(footerView);
        // Kept for the status text written by getInboxMessages, authorizeAndGetMessages and
        // GetMessagesCallBack.
        footerTextView = (TextView) footerView.findViewById(R.id.list_footer);
    }

    private TextView footerTextView;
    /** The handler of the latest inbox download. */
    private Handler inboxHandler;

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(getActivity(),
                FacebookInboxConversation.class);
        // Read through the ListView so that positions include the footer; the footer row yields
        // null here, and the check below ignores taps on it.
        FacebookMessage fbMessage = (FacebookMessage) getListView()
                .getItemAtPosition(position);

        if (fbMessage != null) {
            intent.putExtra("fromName", fbMessage.fromName);
            intent.putExtra("fromId", fbMessage.fromId);
            intent.putExtra("messageText", fbMessage.message);
            intent.putExtra("id", fbMessage.id);
            intent.putExtra("toIds", fbMessage.toIds);
            intent.putExtra("toNames", fbMessage.toNames);
            // updatedAt is null when the thread's time did not parse.
            intent.putExtra("updatedAt", fbMessage.updatedAt == null ? "" : fbMessage.updatedAt.toLocaleString());

            // Replies go through a static holder instead of the extras; the conversation activity
            // reads them in its onCreate, so this must run before startActivity.
            FacebookTemporerData.setFacebookInboxComments(fbMessage.replies);

            startActivity(intent);
        }
    }

    private void getInboxMessages() {

        dataAdapter.clear();

        footerTextView.setText(R.string.refreshing);

        // A new handler per fetch; replacing inboxHandler makes any earlier fetch's answer fail
        // the target check in GetMessagesCallBack.
        inboxHandler = new Handler(new GetMessagesCallBack());

        // The token is read now and passed in, so the thread does not read the shared object
        // later.
        downloadingDataThread = new Thread(new LoadInboxMessagesRunnable(
                facebook.getAccessToken(), inboxHandler));
        downloadingDataThread.start();
    }

    public void checkAndAuthorizeAndGetMessages() {

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());



        // Defaults apply when nothing has been saved yet.
        String mFacebookToken = prefs.getString("FacebookToken", "");
        long FacebookTokenExpires = prefs.getLong("FacebookTokenExpires", -1);

        // Now set the shared facebook object
        facebook.setAccessExpires(FacebookTokenExpires);
        facebook.setAccessToken(mFacebookToken);

        // An invalid session goes to the login dialog; a valid one fetches the inbox at once.
        if (!facebook.isSessionValid()) {
            authorizeAndGetMessages();
        } else {
            isLoggedIn = true;
            getInboxMessages();
        }
    }

    private void authorizeAndGetMessages() {
        // Permissions requested for reading the feed and mailbox and for posting.
        String[] permissions = { "read_stream", "read_mailbox", "publish_stream" };
        facebook_authorizing = true;
        isLoggedIn = false;
        // The footer keeps this prompt until a fetch starts, including when login fails or is
        // cancelled.
        footerTextView.setText(R.string.login_plz);
        // Without an attached activity there is nothing to show the dialog from, so login is not
        // started.
        if (getActivity() != null) {
            facebook.authorize(getActivity(), permissions, -1,
                    new Facebook.DialogListener() {
                        // Saves the new token and expiry so the next check finds a valid session,
                        // then fetches the inbox.
                        public void onComplete(Bundle values) {
                            facebook_authorizing = false;
                            isLoggedIn = true;
                            Log.w(getClass().getName(), "Facebook.authorize Complete: ");
                            String token = facebook.getAccessToken();
                            FacebookSessionManager.saveFBToken(token,
                                    facebook.getAccessExpires(),
                                    getActivity().getApplicationContext());
                            getInboxMessages();

                        }

                        // Errors and cancel only clear the flag and log; the list stays empty.
                        public void onFacebookError(FacebookError error) {
                            facebook_authorizing = false;
                            Log.w(getClass().getName(),
                                    "FacebookError: " + error.toString());
                        }

                        public void onError(DialogError e) {
                            facebook_authorizing = false;
                            Log.w(getClass().getName(), "DialogError");
                        }

                        public void onCancel() {
                            facebook_authorizing = false;
                            Log.w(getClass().getName(), "onCancel");
                        }
                    });

        }
    }

    /**
     * Runs on the UI thread, because inboxHandler is created in getInboxMessages on that thread.
     */
    class GetMessagesCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {

            // An interrupted download may still answer; only the latest one is shown.
            if (msg.getTarget() != inboxHandler)
                return false;
            // Nothing is sent when the request fails in LoadInboxMessagesRunnable, so this always
            // holds a response body.
            String response = (String) msg.obj;

            // A JSONException anywhere ends parsing for the rest of the threads; threads already
            // added to the adapter stay.
            try {
                Log.w("QUIN", response);
                JSONObject jsonResponse = new JSONObject(response);

                ArrayList<FacebookMessage> array = new ArrayList<FacebookMessage>();

                JSONArray messages = jsonResponse.getJSONArray("data");
                int index = 0;
                JSONObject message;
                JSONObject messageFrom;

                for (int i = 0; i < messages.length(); i++) {
                    FacebookMessage m = new FacebookMessage();

                    message = messages.getJSONObject(i);

                    // A thread may have no "from"; its sender is then filled from its last reply
                    // below.
                    messageFrom = message.optJSONObject("from");
                    if (messageFrom != null) {
                        m.fromId = messageFrom.getString("id");
                        m.fromName = messageFrom.getString("name");
                        // optString yields an empty string when the thread has no "message".
                        m.message = message.optString("message");
                    }

                    // Required: a thread without "updated_time" throws and ends parsing.
                    String updated_time = message.getString("updated_time");
                    // Parses times such as 2012-03-05T14:20:11+0000, with an RFC 822 offset after
                    // the seconds.
                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "yyyy-MM-dd'T'HH:mm:ssZZZZ");
                    // Stays null when parsing fails; onListItemClick then sends an empty time.
                    Date updatedAt = null;
                    try {
                        updatedAt = dateFormat.parse(updated_time);
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                    }
                    m.updatedAt = updatedAt;

                    // parse the "to" field
                    JSONArray to = message.getJSONObject("to").getJSONArray(
                            "data");

                    ArrayList<String> toIds = new ArrayList<String>();
                    ArrayList<String> toNames = new ArrayList<String>();
                    int len = to.length();
                    int j;

                    for (j = 0; j < len; j++) {
                        // Non-object entries are skipped; an id and a name are added together, so
                        // the two lists stay index-aligned.
                        JSONObject toJson = to.optJSONObject(j);
                        if (toJson != null) {
                            toIds.add(toJson.getString("id"));
                            toNames.add(toJson.getString("name"));
                        }
                    }
                    m.toIds = toIds;
                    m.toNames = toNames;

                    // parse comments
                    JSONObject com = message.optJSONObject("comments");
                    // Without a "comments" object, m.replies is not assigned here.
                    if (com != null) {
                        JSONArray comments = com.getJSONArray("data");

                        ArrayList<FacebookComment> coms = new ArrayList<FacebookComment>();

                        len = comments.length();
                        for (j = 0; j < len; j++) {
                            JSONObject comment = comments.optJSONObject(j);
                            if (comment != null) {
                                JSONObject from = comment.optJSONObject("from");

                                if (from != null) {
                                    // A missing name gives an empty string, but a missing id,
                                    // message, id or created_time throws and ends parsing.
                                    String fromName = from.optString("name");
                                    String fromID = from.getString("id");

                                    String text = comment.getString("message");
                                    String id = comment.getString("id");
                                    String creationDate = comment
                                            .getString("created_time");
                                    dateFormat = new SimpleDateFormat(
                                            "yyyy-MM-dd'T'HH:mm:ssZZZZ");
                                    Date createdAt = null;
                                    try {
                                        createdAt = dateFormat
                                                .parse(creationDate);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    // Argument order is name, comment id, date, text, sender id.
                                    FacebookComment c = new FacebookComment(
                                            fromName, id, createdAt, text,
                                            fromID);
                                    coms.add(c);
                                }
                            }
                        }

                        m.replies = coms;
                    }

                    // if from is null, use the last reply as the live reply
                    if (messageFrom == null && (m.replies != null)
                            && (m.replies.size() > 0)) {
                        FacebookComment comment = m.replies.get(m.replies
                                .size() - 1);

                        m.fromId = comment.fromId;
                        m.fromName = comment.userName;
                        m.message = comment.text;
                    }
                    // Threads that still have no sender, with no "from" and no replies, are left
                    // out of the list.
                    if (m.fromId != null) {

                        String url = "http://graph.facebook.com/" + m.fromId
                                + "/picture";



                        // Null when the picture is not cached yet; the download thread then caches
                        // it and asks the adapter to redraw.
                        Bitmap image = ProfilePicturesCache.getImage(url);
                        m.image = image;

                        // if image is not in cache, load it from the internet
                        if (image == null) {
                            // Created here on the UI thread so its posted redraw runs there.
                            Handler handler = new Handler();
                            Thread t = new Thread(new LoadFacebookImage(
                                    handler, url, index));
                            threads.add(t);
                            t.start();
                        }



                        dataAdapter.add(m);

                        array.add(m);
                        index++;
                    }
                }

                // One redraw after the whole batch has been added.
                dataAdapter.notifyDataSetChanged();

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Cleared even after a JSONException, so the footer never stays on refreshing once a
            // response arrives.
            footerTextView.setText("");
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    }

    class LoadInboxMessagesRunnable implements Runnable {

        private String token;
        private Handler handler;

        public LoadInboxMessagesRunnable(String token, Handler handler) {

            this.token = token;
            this.handler = handler;
        }

        @Override
        public void run() {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("access_token", token);
                // Blocks on the network; this is why the request runs on its own thread.
                String response = facebook.request("me/inbox", bundle);

                // what, arg1 and arg2 are all 0; the response string travels in obj to the handler
                // given at construction.
                Message msg = handler.obtainMessage(0, 0, 0, response);
                msg.sendToTarget();
            } catch (MalformedURLException e1) {

                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    class LoadFacebookImage implements Runnable {
        private Handler handler;
        private String url;
        private int index;

        public LoadFacebookImage(Handler handler, String url, int index) {
            this.handler = handler;
            this.url = url;
            this.index = index;
        }

        @Override
        public void run() {
            try {
                URL newurl = new URL(url);

                InputStream in = newurl.openConnection().getInputStream();
                Bitmap image = BitmapFactory.decodeStream(in);
                in.close();
                // Stored under the same URL the parser builds, so later lookups for that sender
                // hit the cache.
                ProfilePicturesCache.putImage(url, image);
                // Only a decoded bitmap triggers a redraw; a failed decode is just logged.
                if (image != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dataAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    Log.w(getClass().getName(), "error in image and url: "
                            + url);
                }
            } catch (MalformedURLException e) {
                Log.w("QUIN", "url: " + url);
                e.printStackTrace();
            } catch (SocketException e) {
                Log.w("QUIN", "SocketException url: " + url);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

}
