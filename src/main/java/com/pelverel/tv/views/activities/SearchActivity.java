/*
 * Searches videos by a typed key and shows the matches in a three-column grid of posters. onCreate
 * wires the toolbar, grid and text watcher, then sends one request with an empty key. Every later
 * text change empties the list and sends a new request through searchOnTheWeb. That method posts
 * the stored id, token and sub-profile with the key on a background thread, and on the main thread
 * refills list, which the activity and MyListAdapter share by reference, then shows or hides the
 * error layout. Tapping a poster opens SingleVideoPage with that item's id.
 */
package com.pelverel.tv.views.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelverel.tv.R;
import com.pelverel.tv.models.SearchList;
import com.pelverel.tv.utils.PostHelper;
import com.pelverel.tv.utils.SharedPref;
import com.pelverel.tv.utils.UIUtils;
import com.pelverel.tv.utils.URLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Toolbar toolbar = (Toolbar) findViewById(R.id.forgot_in_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        search = (EditText) findViewById(R.id.search_edit_text);
        searchClear = (ImageButton) findViewById(R.id.search_clear);

        recyclerView = (RecyclerView) findViewById(R.id.more_recycler_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Three cells per row; setHasFixedSize above tells the grid that changes to its items
        // never resize the RecyclerView itself.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        // The adapter keeps this same list object, so every clear or add on list is exactly what
        // the grid renders once it is notified.
        mAdapter = new MyListAdapter(list);
        recyclerView.setAdapter(mAdapter);

        relativeLayout = (RelativeLayout) findViewById(R.id.error_layout);
        // Stays hidden until a search returns no items or the request fails.
        relativeLayout.setVisibility(View.GONE);

        // Attached only after mAdapter exists, because onTextChanged calls notifyDataSetChanged on
        // it; the clear button and the lifecycle setText calls rely on this watcher to refresh the
        // grid.
        addTextListener();

        searchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text runs onTextChanged, which empties list, notifies the adapter
                // and starts a new empty-key search unless the screen is finishing.
                search.setText("");
                list.clear();
            }
        });
        // First load uses an empty key, so what the server returns for an empty key is what the
        // grid shows before anything is typed.
        searchOnTheWeb("");
    }

    /**
     * Owned by the activity and shared with MyListAdapter. It is touched only on the main thread,
     * by the watcher, the lifecycle methods and onPostExecute, never from doInBackground.
     */
    private List<SearchList> list = new ArrayList<>();

    private RelativeLayout relativeLayout;
    private RecyclerView recyclerView;
    private ImageButton searchClear;
    public EditText search;

    /**
     * key is final so the background thread can read it. Each call starts a separate AsyncTask,
     * and nothing here cancels an earlier one.
     */
    private void searchOnTheWeb(final String key) {
        new AsyncTask<JSONObject, JSONObject, JSONObject>() {
            ProgressBar progressBar;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Looked up in onPreExecute on the main thread and kept in the task, so
                // onPostExecute hides the same view.
                progressBar = (ProgressBar) findViewById(R.id.more_progress_bar);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected JSONObject doInBackground(JSONObject... jsonObjects) {
                // jsonObject2 stays null when building the body or the POST throws, and
                // onPostExecute treats null as a connection timeout.
                JSONObject jsonObject = new JSONObject(), jsonObject2 = null;
                try {
                    jsonObject.put("id", SharedPref.getKey(SearchActivity.this, "ID"));
                    jsonObject.put("token", SharedPref.getKey(SearchActivity.this, "TOKEN"));
                    jsonObject.put("sub_profile_id", SharedPref.getKey(SearchActivity.this, "SUB_PROFILE"));
                    jsonObject.put("key", key);
                    Log.e("movie_list", "" + jsonObject);
                    PostHelper postHelper = new PostHelper(SearchActivity.this);
                    jsonObject2 = postHelper.Post(URLUtils.searchVideo, jsonObject.toString());

                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
                return jsonObject2;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                progressBar.setVisibility(View.GONE);
                Log.e("check", "" + jsonObject);
                if (jsonObject != null) {
                    // optString turns a boolean true into the text "true", so both a JSON boolean
                    // and the string "true" pass this case-insensitive check.
                    if (jsonObject.optString("success").equalsIgnoreCase("true")) {
                        JSONArray jsonArray = jsonObject.optJSONArray("data");
                        if (jsonArray != null) {
                            // list is cleared only when a data array came back; a success reply
                            // without data leaves the current items and the error layout as they
                            // were.
                            list.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject1 = jsonArray.optJSONObject(i);
                                if (jsonObject1 != null) {
                                    // Entries that are not objects are skipped, so list can be
                                    // shorter than the array; missing fields become empty strings
                                    // through optString.
                                    String id, movie_name, movie_image;
                                    id = jsonObject1.optString("admin_video_id");
                                    movie_name = jsonObject1.optString("title");
                                    movie_image = jsonObject1.optString("default_image");
                                    list.add(new SearchList(id, movie_name, movie_image));
                                }
                            }

                            // An empty result shows the error layout. A later search with results
                            // hides it again.
                            mAdapter.notifyDataSetChanged();
                            if (list.isEmpty()) {
                                relativeLayout.setVisibility(View.VISIBLE);
                            } else {
                                relativeLayout.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        // Any reply not marked success shows its error_messages text and leaves
                        // list and the grid unchanged.
                        UIUtils.showToastMsg(SearchActivity.this, jsonObject.optString("error_messages"));
                        // Only these three error codes also open Login; FLAG_ACTIVITY_CLEAR_TOP
                        // closes the activities above an existing Login in the task.
                        if (jsonObject.optString("error_code").equalsIgnoreCase("104") || jsonObject.optString("error_code").equalsIgnoreCase("103") || jsonObject.optString("error_code").equalsIgnoreCase("3000")) {
                            Intent intent = new Intent(SearchActivity.this, Login.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }
                } else {
                    // A null reply means the POST failed or threw; the error layout appears while
                    // whatever list still holds stays in the grid.
                    UIUtils.showToast(SearchActivity.this, R.string.con_timeout);
                    relativeLayout.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    private void addTextListener() {
        search.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Called on every character change, including the programmatic setText("") in the
            // clear button and lifecycle methods. Each call issues a new network request, unless
            // the screen is closing.
            public void onTextChanged(CharSequence query, int start, int before, int count) {
                // Emptying first means the grid shows nothing while the new request is in flight.
                list.clear();
                mAdapter.notifyDataSetChanged();


                if (!isFinishing())
                    searchOnTheWeb(query.toString());

            }
        });
    }

    MyListAdapter mAdapter;

    /**
     * One grid cell, inflated from my_wish_list_item: the poster image and the title.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView wishImage;
        TextView wishName;

        public MyViewHolder(View view) {
            super(view);
            wishImage = (ImageView) view.findViewById(R.id.wish_list_image);
            wishName = (TextView) view.findViewById(R.id.wish_name);
        }
    }

    private class MyListAdapter extends RecyclerView.Adapter {
        List<SearchList> results;

        public MyListAdapter(List<SearchList> modelList) {
            // Stores the reference it is given, the activity's list, rather than a copy.
            results = modelList;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(SearchActivity.this).inflate(R.layout.my_wish_list_item, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final MyViewHolder myViewHolder = (MyViewHolder) holder;
            // Glide loads the poster cropped to fill the cell, with ic_profile when the load fails
            // and a 50 ms cross-fade.
            Glide.with(SearchActivity.this)
                    .load(results.get(position).getMovie_image())
                    .centerCrop()
                    .error(R.drawable.ic_profile)
                    .crossFade(50)
                    .into(myViewHolder.wishImage);
            myViewHolder.wishName.setText(results.get(position).getMovie_name());
            myViewHolder.wishImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                        // Reads the item at click time at the row's current position, none while
                        // the grid waits for its next layout.
                        int current = myViewHolder.getAdapterPosition();
                        if (current == RecyclerView.NO_POSITION)
                            return;
                        String video_ID = results.get(current).getId();
                        Intent intent = new Intent(SearchActivity.this, SingleVideoPage.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("videoID", video_ID);
                        startActivity(intent);

                }
            });
        }

        @Override
        public int getItemCount() {
            return (null != results ? results.size() : 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the text here also triggers a fresh empty-key search through the text watcher,
        // unless the screen is closing. The same happens in onRestart and onDestroy.
        search.setText("");
        list.clear();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        search.setText("");
        list.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        search.setText("");
        list.clear();
    }
}
