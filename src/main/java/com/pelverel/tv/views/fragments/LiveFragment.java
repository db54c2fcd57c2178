/*
 * Shows live videos in a three-column grid that loads more pages as the user scrolls.
 * onViewCreated binds the views, builds LiveAdapter, loads the first page through getLiveVideos,
 * then registers the load-more listener. LiveAdapter's constructor attaches a scroll listener to
 * recyclerView, so the grid must be set up first. Near the end of the grid the listener appends a
 * null placeholder, shown as a spinner row, and skipLoadData posts a skip equal to the number of
 * loaded videos, removes the placeholder and appends the new page. singleItemModels is the one
 * list that both requests write and the adapter reads.
 */
package com.pelverel.tv.views.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelverel.tv.R;
import com.pelverel.tv.models.SingleItemModel;
import com.pelverel.tv.utils.ConnectionHelper;
import com.pelverel.tv.utils.PostHelper;
import com.pelverel.tv.utils.SharedPref;
import com.pelverel.tv.utils.UIUtils;
import com.pelverel.tv.utils.URLUtils;
import com.pelverel.tv.views.activities.Login;
import com.pelverel.tv.views.activities.OnLoadMoreListener;
import com.pelverel.tv.views.activities.PlayerActivity;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveFragment extends Fragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Video models plus, while a further page is loading, one trailing null placeholder. Written
     * only on the main thread, in onPostExecute and onLoadMore.
     */
    private ArrayList<SingleItemModel> singleItemModels = new ArrayList<>();
    private LiveAdapter adapter;
    private RelativeLayout relativeLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates the layout; its views are looked up in onViewCreated, once it exists.
        return inflater.inflate(R.layout.fragment_live, container, false);
    }

    /**
     * Footer row bound to the null placeholder, inflated from R.layout.progress_bar.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        }
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Full-screen spinner for the first page, separate from the footer spinner in
        // LoadingViewHolder.
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
        relativeLayout = (RelativeLayout) view.findViewById(R.id.error_layout);
        relativeLayout.setVisibility(View.GONE);


        recyclerView = (RecyclerView) view.findViewById(R.id.my_list_view);
        // GridLayoutManager extends LinearLayoutManager, which is the type the LiveAdapter
        // constructor casts it to when reading scroll positions.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        // Must come after setLayoutManager above: the constructor reads recyclerView and its
        // layout manager to attach the scroll listener.
        adapter = new LiveAdapter();
        recyclerView.setAdapter(adapter);

        // The first page is requested with skip 0 behind the full-screen spinner; later pages go
        // through onLoadMore.
        getLiveVideos();

        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                Log.e("haint", "Load More");
                // skip counts the loaded videos, so it is taken before the placeholder is added.
                final int start = singleItemModels.size();
                // Appends the footer placeholder before the request is sent. skipLoadData removes
                // the last element when the reply arrives, assuming it is still this null.
                singleItemModels.add(null);
                adapter.notifyItemInserted(singleItemModels.size() - 1);
                //Load more data for reyclerview
                skipLoadData(progressBar, start);

            }
        });


    }

    /**
     * index is the skip sent to the server. Example: with 12 videos loaded, onLoadMore passes 12,
     * the placeholder makes the list 13 long while waiting, and once it is removed the reply's
     * videos are appended from position 12.
     */
    private void skipLoadData(final ProgressBar progressBar, final int index) {
        // Kept while the fragment is attached: getActivity() is null once the user has left.
        final Context context = getActivity();
        new AsyncTask<JSONObject, JSONObject, JSONObject>() {

            @Override
            protected JSONObject doInBackground(JSONObject... jsonObjects) {
                // Unlike the first-page request, this body carries no sub_profile_id.
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObject1 = null;
                try {
                    jsonObject.put("id", SharedPref.getKey(context, "ID"));
                    jsonObject.put("token", SharedPref.getKey(context, "TOKEN"));
                    jsonObject.put("skip", index);
                    PostHelper postHelper = new PostHelper(context);
                    jsonObject1 = postHelper.Post(URLUtils.liveVideos, jsonObject.toString());

                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
                return jsonObject1;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                // The placeholder goes whatever the reply. A page with videos or a failed request
                // calls setLoaded; after an empty page isLoading stays set and paging stops.
                singleItemModels.remove(singleItemModels.size() - 1);
                // After the removal, size() equals the placeholder's former index, for example 12
                // when it sat at position 12.
                adapter.notifyItemRemoved(singleItemModels.size());
                if (jsonObject != null) {
                    Log.e("myList", "" + jsonObject);
                    if (jsonObject.optString("success").equalsIgnoreCase("true")) {
                        JSONArray live_videos = jsonObject.optJSONArray("data");

                        if (live_videos.length() > 0) {
                            for (int i = 0; i < live_videos.length(); i++) {
                                JSONObject live_video = live_videos.optJSONObject(i);
                                String live_video_id = live_video.optString("live_video_id");
                                String rtmp_video_url = live_video.optString("rtmp_video_url");
                                String title = live_video.optString("title");
                                String image = live_video.optString("image");
                                // Only the id, title, image and stream URL are filled; every other
                                // SingleItemModel field gets an empty string, and missing JSON
                                // fields also become empty strings.
                                singleItemModels.add(new SingleItemModel(live_video_id, "", "", title, "", image, "", rtmp_video_url));
                            }

                            // Full refresh rather than a ranged insert, so every visible cell is
                            // rebound.
                            adapter.notifyDataSetChanged();
                            adapter.setLoaded();

                            if (singleItemModels.isEmpty()) {
                                relativeLayout.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            }
                        }

                    } else {
                        // list size is unchanged on failure, so the next scroll near the end
                        // retries with the same skip.
                        adapter.setLoaded();
                        UIUtils.showToastMsg(context, jsonObject.optString("error"));
                        // Reads the error key, not error_messages, and only code 104 opens Login
                        // here, while getLiveVideos also accepts 103.
                        if (jsonObject.optString("error_code").equalsIgnoreCase("104")) {
                            Intent intent = new Intent(context, Login.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);
                        }
                    }
                } else {
                    // A null reply also re-arms paging, so scrolling retries the same page.
                    adapter.setLoaded();
                    UIUtils.showToast(context, R.string.con_timeout);
                }
            }
        }.execute();
    }

    private void getLiveVideos() {
        // Captured on the main thread, so both task callbacks use the same activity Context.
        final Context context = getActivity();
        new AsyncTask<JSONObject, JSONObject, JSONObject>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected JSONObject doInBackground(JSONObject... jsonObjects) {
                JSONObject jsonObject = new JSONObject(), jsonObject1 = null;
                try {

                    jsonObject.put("id", SharedPref.getKey(context, "ID"));
                    jsonObject.put("token", SharedPref.getKey(context, "TOKEN"));
                    jsonObject.put("sub_profile_id", SharedPref.getKey(context, "SUB_PROFILE"));
                    // skip goes out as the string "0" here, whereas skipLoadData sends an int.
                    jsonObject.put("skip", "0");
                    PostHelper postHelper = new PostHelper(context);
                    jsonObject1 = postHelper.Post(URLUtils.liveVideos, jsonObject.toString());
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
                return jsonObject1;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);

                progressBar.setVisibility(View.GONE);
                if (jsonObject != null) {
                    Log.e("live", "" + jsonObject);
                    if (jsonObject.optString("success").equalsIgnoreCase("true")) {
                        JSONArray live_videos = jsonObject.optJSONArray("data");
                        // An empty first page shows the error layout and hides the grid; nothing
                        // in this fragment makes the grid visible again.
                        if (live_videos.length() == 0) {
                            relativeLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            for (int i = 0; i < live_videos.length(); i++) {
                                JSONObject live_video = live_videos.optJSONObject(i);
                                String live_video_id = live_video.optString("live_video_id");
                                String rtmp_video_url = live_video.optString("rtmp_video_url");
                                String title = live_video.optString("title");
                                String image = live_video.optString("image");
                                singleItemModels.add(new SingleItemModel(live_video_id, "", "", title, "", image, "", rtmp_video_url));
                            }

                            adapter.notifyDataSetChanged();

                            if (singleItemModels.isEmpty()) {
                                relativeLayout.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        UIUtils.showToastMsg(context, jsonObject.optString("error_messages"));
                        // Failure shows error_messages; codes 104 and 103 also start Login with
                        // FLAG_ACTIVITY_CLEAR_TOP.
                        if (jsonObject.optString("error_code").equalsIgnoreCase("104") || jsonObject.optString("error_code").equalsIgnoreCase("103")) {
                            Intent intent = new Intent(context, Login.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);
                        }
                    }
                } else {
                    // Null means the POST failed or threw; only a toast is shown, and the error
                    // layout stays hidden.
                    UIUtils.showToast(context, R.string.con_timeout);
                }
            }
        }.execute();
    }

    /**
     * Grid cell for one video; on Lollipop and later the image and title get fixed transition
     * names.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView wishImage;
        TextView wishName;

        public MyViewHolder(View view) {
            super(view);
            wishImage = (ImageView) view.findViewById(R.id.wish_list_image);
            wishName = (TextView) view.findViewById(R.id.wish_name);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                wishImage.setTransitionName("thumbnailtransition");
                wishName.setTransitionName("titletransition");
            }
        }

    }

    /**
     * Adapter over singleItemModels with a video row type and a loading row type. It also holds
     * the paging state read by its scroll listener.
     */
    private class LiveAdapter extends RecyclerView.Adapter {
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;
        private OnLoadMoreListener mOnLoadMoreListener;
        private boolean isLoading;
        /**
         * Loading starts once the last visible position comes within 5 of the item count.
         */
        private int visibleThreshold = 5;
        /**
         * Refreshed on every scroll callback and read only inside it.
         */
        private int lastVisibleItem, totalItemCount;

        public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
            this.mOnLoadMoreListener = mOnLoadMoreListener;
        }

        public LiveAdapter() {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView,
                                       int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Example: with 30 items and position 25 last visible, 30 <= 25 + 5 holds and
                    // onLoadMore fires; with position 24 last visible it does not.
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager
                            .findLastVisibleItemPosition();
                    // isLoading is set even when no listener is registered. Only setLoaded clears
                    // it, and setLoaded runs only after a non-empty page or a failed request.
                    if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }
                        isLoading = true;
                    }
                }
            });
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh = null;
            // View types come from getItemViewType: 0 for a video, 1 for the null placeholder.
            if (viewType == VIEW_TYPE_ITEM) {
                View v = LayoutInflater.from(getActivity()).inflate(R.layout.my_wish_list_item, parent, false);

                vh = new MyViewHolder(v);
            } else if (viewType == VIEW_TYPE_LOADING) {
                View v = LayoutInflater.from(getActivity()).inflate(R.layout.progress_bar, parent, false);

                vh = new LoadingViewHolder(v);
            }
            // getItemViewType yields only these two types, so a holder is always created.
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            // Dispatches by holder class, matching the type chosen in onCreateViewHolder.
            if (holder instanceof MyViewHolder) {
                MyViewHolder myViewHolder = (MyViewHolder) holder;
                // Poster from getDefault_image, cropped to fill, with ic_profile when the load
                // fails.
                Glide.with(getActivity())
                        .load(singleItemModels.get(position).getDefault_image())
                        .centerCrop()
                        .error(R.drawable.ic_profile)
                        .crossFade(50)
                        .into(myViewHolder.wishImage);
                myViewHolder.wishName.setText(singleItemModels.get(position).getTitle());
                myViewHolder.wishImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(getActivity(), PlayerActivity.class);
                        // position is fixed when the cell is bound, so the click reads the item
                        // that sat there at bind time and passes its getWishlist_id value as
                        // video_URL.
                        intent.putExtra("video_URL", singleItemModels.get(position).getWishlist_id());
                        startActivity(intent);


                    }
                });
            } else if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                // The footer spinner only needs to spin; it shows no data.
                loadingViewHolder.progressBar.setIndeterminate(true);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry is the placeholder added in onLoadMore; every other entry is a video.
            return singleItemModels.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }

        @Override
        public int getItemCount() {
            // singleItemModels is set when the fragment is constructed, so this returns its
            // current size.
            return (null != singleItemModels ? singleItemModels.size() : 0);
        }

        /**
         * Re-arms the scroll listener; its only callers are in skipLoadData.
         */
        public void setLoaded() {
            isLoading = false;
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Checked on each resume; the grid is not reloaded here.
        ConnectionHelper.isConnectingToInternet(getActivity());

    }


}
