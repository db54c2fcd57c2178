/*
 * Shows the signed-in user's profile and lets the user edit it and upload a new picture.
 * onCreateView reads the stored ID and TOKEN and wires the buttons. If a connection is reported,
 * it starts ProfileLoad, which fetches the user details and fills the read-only fields and
 * picture. The edit button toggles two layouts through change_layout and isEditMode: the first
 * press copies the shown values into editable fields, and the second validates them and posts a
 * multipart update. A "true" success reply reloads the profile and returns to view mode. A picture
 * chosen in edit mode is kept in path until the next save.
 */
package com.pelverel.tv.views.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelverel.tv.R;
import com.pelverel.tv.utils.ConnectionHelper;
import com.pelverel.tv.utils.GetHelper;
import com.pelverel.tv.utils.SharedPref;
import com.pelverel.tv.utils.SingleTon;
import com.pelverel.tv.utils.UIUtils;
import com.pelverel.tv.utils.URLUtils;
import com.pelverel.tv.views.activities.ChangePassword;
import com.pelverel.tv.views.activities.Login;
import com.pelverel.tv.views.activities.PlansActivity;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds view references plus state shared between UI callbacks and two background tasks. The
 * update task's doInBackground reads path, user_id and user_token off the main thread and assigns
 * entityBuilder there.
 */
public class Profile extends Fragment {
    private ScrollView showLayout;
    private RelativeLayout error_layout;
    /**
     * True means the next edit-button press opens the edit form; false means it saves. It always
     * flips together with isEditMode, in the opposite sense.
     */
    private Boolean change_layout = true;
    private LinearLayout edit_field_layout, show_field_layout;
    private ProgressBar progressBar;
    private TextView t_f_name, t_email, t_phone;
    private EditText edt_f_name, edt_email, edt_phone;
    private CircularImageView pro_image;
    protected static final int REQUEST_CHOOSE_PHOTO = 1;
    /**
     * An empty string means no new picture was chosen, so the update sends no picture part.
     * onActivityResult sets it and the update task reads it.
     */
    private String path = "";
    private MultipartEntity entityBuilder;
    /**
     * Set from the "picture" value on each successful load, and stays null until then. The
     * full-image dialog loads whatever it holds.
     */
    private String imageUrl;
    /**
     * Both credentials are filled in onCreateView. They are sent as query parameters by
     * ProfileLoad and as multipart parts by the update task.
     */
    private String user_id = "";
    private String user_token = "";
    /**
     * Decides what a tap on the picture does: open the gallery in edit mode, or show the full
     * image otherwise.
     */
    private boolean isEditMode = false;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the My Plans item never appears.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_profile, container, false);
        ((Toolbar) getActivity().findViewById(R.id.toolbar)).setTitle("Profile");
        user_id = SharedPref.getKey(getActivity(), "ID");
        user_token = SharedPref.getKey(getActivity(), "TOKEN");
        showLayout = (ScrollView) view.findViewById(R.id.full_layout);
        error_layout = (RelativeLayout) view.findViewById(R.id.error_layout);
        // Initial state: the error panel, the edit form and the spinner are hidden, so only the
        // read-only fields show until a load finishes.
        error_layout.setVisibility(View.GONE);
        edit_field_layout = (LinearLayout) view.findViewById(R.id.edit_filed);
        show_field_layout = (LinearLayout) view.findViewById(R.id.show_filed);
        edit_field_layout.setVisibility(View.GONE);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
        t_f_name = (TextView) view.findViewById(R.id.txt_f_name);
        t_email = (TextView) view.findViewById(R.id.txt_email);
        t_phone = (TextView) view.findViewById(R.id.txt_password);
        edt_f_name = (EditText) view.findViewById(R.id.f_ed_first_name);
        edt_email = (EditText) view.findViewById(R.id.f_ed_email);
        edt_phone = (EditText) view.findViewById(R.id.f_ed_phone);
        final TextInputLayout lay_f_name = (TextInputLayout) view.findViewById(R.id.layout_f_f_name);
        final TextInputLayout lay_email = (TextInputLayout) view.findViewById(R.id.layout_f_email);
        final TextInputLayout lay_phone = (TextInputLayout) view.findViewById(R.id.layout_f_phone);

//        Change password //
        final Button change_password_btn = (Button) view.findViewById(R.id.change_password);
        // The button is hidden only when the stored CHANGE_PASS value equals "Hide", ignoring
        // case. Any other value shows it and attaches the listener.
        if (SharedPref.getKey(getActivity(), "CHANGE_PASS").equalsIgnoreCase("Hide")) {
            change_password_btn.setVisibility(View.GONE);
        } else {
            change_password_btn.setVisibility(View.VISIBLE);
            change_password_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), ChangePassword.class);
                    // With CLEAR_TOP, an existing ChangePassword in the task is brought forward
                    // and the activities above it are removed, instead of stacking a second copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
//        Set profile image//
        pro_image = (CircularImageView) view.findViewById(R.id.f_profile_image);
        pro_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isEditMode) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    // The picked image comes back to this fragment's onActivityResult under
                    // request code 1.
                    startActivityForResult(Intent.createChooser(intent, "Select Photo"), REQUEST_CHOOSE_PHOTO);
                }else {
                    showImageLayout();
                }
            }
        });

        // Without a connection only an alert is shown, no load starts, and the fields stay empty.
        if (ConnectionHelper.isConnectingToInternet(getActivity()))
            new ProfileLoad().execute();
        else
            UIUtils.showNetworkAlert(getActivity(), R.string.check_network);

        final Button pro_edit_btn = (Button) view.findViewById(R.id.profile_edit_btn);
        pro_edit_btn.setText(R.string.profile_edit);
        pro_edit_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // First press: swap to the edit form with slide animations and relabel the button
                // as save.
                if (change_layout) {
                    show_field_layout.setVisibility(View.GONE);
                    Animation outanimation =
                            AnimationUtils.makeOutAnimation(getActivity(), true);
                    show_field_layout.setAnimation(outanimation);
                    edit_field_layout.setVisibility(View.VISIBLE);
                    Animation inanimation =
                            AnimationUtils.makeInAnimation(getActivity(), true);
                    edit_field_layout.setAnimation(inanimation);
                    pro_edit_btn.setText(R.string.profile_save);
                    isEditMode=true;
                    edt_email.setText(t_email.getText().toString());
                    edt_f_name.setText(t_f_name.getText().toString());
                    // t_phone holds the mobile number (ProfileLoad writes "mobile" into it), so the
                    // phone field is seeded from it.
                    edt_phone.setText(t_phone.getText().toString());
                    change_layout = false;
                    pro_image.setEnabled(true);

                } else {
                    // Both checks run before the flag is tested, so the email and name errors can
                    // show at the same time. The phone number is not checked.
                    Boolean checkField = false;
                    final String str_get_email = edt_email.getText().toString();
                    final String str_get_phone = edt_phone.getText().toString();
                    final String str_get_fName = edt_f_name.getText().toString();

                    if (!isValidEmail(str_get_email)) {
                        lay_email.setError("Required Field");
                        checkField = true;
                    }
                    // matches("") is true only for an empty name; a name made only of spaces
                    // passes.
                    if (edt_f_name.getText().toString().matches("")) {
                        lay_f_name.setError("Required Field");
                        checkField = true;
                    }

                    if (!checkField) {
                        // The anonymous task captures the three field values as final locals, so
                        // later typing does not change what is sent.
                        AsyncTask<String, Void, String> profile_update = new AsyncTask<String, Void, String>() {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                progressBar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            protected String doInBackground(String... params) {
                                String resp=null;
                                try {
                                    HttpClient client = new DefaultHttpClient();
                                    HttpPost httpPost = new HttpPost(URLUtils.profile_update);
                                    // A new entity is built on each save and stored in the field,
                                    // replacing the one from any earlier save.
                                    entityBuilder = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                                    // When path is empty, the request carries only the text parts
                                    // and the server keeps whatever picture it has.
                                    if (path.isEmpty())
                                        Log.e("file_path", "is Empty");
                                    else {
                                        File file = new File(path);
                                        Log.e("doInBack_file", "" + file);
                                        entityBuilder.addPart("picture", new FileBody(file, "application/octet"));

                                    }
                                    entityBuilder.addPart("id", new StringBody(user_id));
                                    entityBuilder.addPart("token", new StringBody(user_token));
                                    entityBuilder.addPart("email", new StringBody(str_get_email));
                                    entityBuilder.addPart("mobile", new StringBody(str_get_phone));
                                    // The device token comes from the shared SingleTon's GCMKey
                                    // and is sent with every update.
                                    entityBuilder.addPart("device_token", new StringBody(SingleTon.getInstance().GCMKey));
                                    entityBuilder.addPart("name", new StringBody(str_get_fName));
                                    httpPost.setEntity(entityBuilder);
                                    HttpResponse response = client.execute(httpPost);
                                    HttpEntity httpEntity = response.getEntity();
                                    // A non-200 status becomes the marker "Error", and an
                                    // IOException leaves resp null. onPostExecute treats both
                                    // cases the same way.
                                    if (response.getStatusLine().getStatusCode() == 200) {
                                        resp = EntityUtils.toString(httpEntity);
                                        Log.e("res", "" + resp);
                                    }else{
                                        resp="Error";
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                return resp;
                            }

                            @Override
                            protected void onPostExecute(String s) {
                                super.onPostExecute(s);
                                // The user has left the screen: there is nothing to show.
                                if (getActivity() == null)
                                    return;
                                progressBar.setVisibility(View.GONE);
                                if (s == null || s.equalsIgnoreCase("Error")){
                                    UIUtils.showNetworkAlert(getActivity(), R.string.con_timeout);
                                }else {
                                    try {
                                        JSONObject object = new JSONObject(s);
                                        Log.e("object", "" + object);
                                        // optString returns an empty string when "success" is
                                        // absent, so a missing flag counts as failure. Only
                                        // "true", ignoring case, counts as success.
                                        if (object.optString("success").equalsIgnoreCase("true")) {
                                            // The reload runs in the background while the layouts
                                            // switch back at once. The read-only fields keep their
                                            // old text until ProfileLoad finishes.
                                            new ProfileLoad().execute();
                                            show_field_layout.setVisibility(View.VISIBLE);
                                            Animation inanimation =
                                                    AnimationUtils.makeInAnimation(getActivity(), true);
                                            show_field_layout.setAnimation(inanimation);
                                            edit_field_layout.setVisibility(View.GONE);
                                            Animation outanimation =
                                                    AnimationUtils.makeOutAnimation(getActivity(), true);
                                            edit_field_layout.setAnimation(outanimation);
                                            pro_edit_btn.setText(R.string.profile_edit);
                                            isEditMode=false;
                                            change_layout = true;
                                            pro_image.setEnabled(true);
                                        } else {
                                            // On a refused update the form stays open with the
                                            // user's input, so it can be corrected and saved
                                            // again.
                                            UIUtils.showToastMsg(getActivity(), object.optString("error_messages"));
                                        }
                                    } catch (JSONException e) {
                                        // Unparseable JSON hides the spinner and shows nothing
                                        // else, leaving the edit form open.
                                        e.printStackTrace();
                                    }
                                }

                            }
                        };profile_update.execute();
                    }
                }
            }
        });
        return view;
    }

    /**
     * Opens a cancelable dialog with the last loaded picture URL, fitted inside the view.
     */
    private void showImageLayout() {
        Dialog dialog = new Dialog(getActivity());
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_full_image);
        ImageView image = (ImageView) dialog.findViewById(R.id.image);
        Glide.with(getActivity()).load(imageUrl).fitCenter().into(image);
        dialog.show();
    }

    /**
     * *************************************************
     * Validating Email
     * **************************************************
     */
    private boolean isValidEmail(String email) {
        String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        // The pattern is compiled again on every call; it runs only on save presses.
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    @Override
    public void onResume() {
        super.onResume();
        ConnectionHelper.isConnectingToInternet(getActivity());
    }

    /**
     * Loads the profile with a GET and fills the read-only views on the main thread. It is used
     * both on first display and after a successful update.
     */
    private class ProfileLoad extends AsyncTask<JSONObject, JSONObject, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            JSONObject getResponse = null;
            // Any IOException or JSONException from the helper is printed and turned into a null
            // result, which onPostExecute shows as a timeout.
            GetHelper helper = new GetHelper(getActivity());
            try {
                getResponse = helper.run(URLUtils.base + "userApi/userDetails?id=" + user_id + "&token=" + user_token);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return getResponse;
        }

        @Override
        protected void onPostExecute(JSONObject s) {
            super.onPostExecute(s);
            // Once the fragment is detached, getActivity is null; returning early avoids using
            // views and a context that are gone.
            if (getActivity() == null)
                return;
            progressBar.setVisibility(View.GONE);
            if (s != null) {
                Log.e("Response", "" + s);
                // Fills the view-mode fields. "mobile" goes into t_phone, which the edit button
                // later reads back into the phone field.
                if (s.optString("success").equalsIgnoreCase("true")) {
                    t_f_name.setText(s.optString("name"));
                    t_email.setText(s.optString("email"));
                    t_phone.setText(s.optString("mobile"));
                    TextView navProName = (TextView) getActivity().findViewById(R.id.profile_name);
                    CircularImageView header = (CircularImageView) getActivity().findViewById(R.id.profile_image);
                    Glide.with(getActivity()).load(s.optString("picture"))
                            .error(R.drawable.ic_profile).centerCrop()
                            .into(pro_image);
                    // Saved for the full-image dialog shown when the picture is tapped outside
                    // edit mode.
                    imageUrl = s.optString("picture");

                } else {
                    // Every refused load shows the server's message. Only error codes "104" and
                    // "103" also open Login, and this fragment does not close itself.
                    UIUtils.showToastMsg(getActivity(), s.optString("error_messages"));
                    if (s.optString("error_code").equalsIgnoreCase("104") || s.optString("error_code").equalsIgnoreCase("103")) {
                        Intent intent = new Intent(getActivity(), Login.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            } else {
                // A null response replaces the whole scroll view with the error panel. The update
                // task has no such fallback.
                UIUtils.showToast(getActivity(), R.string.con_timeout);
                showLayout.setVisibility(View.GONE);
                error_layout.setVisibility(View.VISIBLE);
            }

        }
    }

//    Menu //

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.profile_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The intent is built before the switch. For any item other than myplans it goes unused
        // and the call falls through to super.
        Intent intent = new Intent(getActivity(), PlansActivity.class);
        switch (item.getItemId()) {

            case R.id.myplans:
                intent.putExtra("title", "My Plans");
                // The title and type extras are what PlansActivity receives to decide which list
                // to show.
                intent.putExtra("type", 2);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Choose photo results
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, missing data or another request code leaves path, and the picture to
        // upload, unchanged.
        if (resultCode == Activity.RESULT_OK && null != data && requestCode == REQUEST_CHOOSE_PHOTO) {
            Uri filePath = data.getData();
            Cursor cursor = null;
            try {
                String[] proj = {MediaStore.Images.Media.DATA};
                // Asks the content resolver for the DATA column of the returned Uri, expecting one
                // row.
                cursor = getActivity().getContentResolver().query(filePath, proj, null, null, null);
                assert cursor != null;
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                // Uses the DATA column as a file path for the upload. If the provider returns no
                // path, path is empty and the picture is not sent.
                path = cursor.getString(column_index);
                if (path == null)
                    path = "";
                Log.e("path", "" + path);
                // Shows the chosen file as a preview right away; it is only uploaded when save is
                // pressed.
                Glide.with(getActivity()).load(path)
                        .error(R.drawable.ic_profile).centerCrop()
                        .into(pro_image);

            } finally {
                // Closing in finally releases the cursor even when getColumnIndexOrThrow throws
                // because the column is missing.
                if (cursor != null)
                    cursor.close();
            }
        }
    }
}
