/*
 * Runs the settings screen. A notification switch is seeded from the stored "push_status", and
 * each toggle is posted to the settings endpoint on a background task. Text rows open the plans,
 * paid-video, privacy and terms screens. Account deletion runs after a confirmation, plus a
 * password dialog for manual logins. Both background tasks share the progressBar field, which
 * onCreateView assigns, and a successful deletion calls logout on the MainActivity captured in
 * onAttach.
 */
package com.pelverel.tv.views.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelverel.tv.R;
import com.pelverel.tv.utils.CustomDialog;
import com.pelverel.tv.utils.PostHelper;
import com.pelverel.tv.utils.SharedPref;
import com.pelverel.tv.utils.UIUtils;
import com.pelverel.tv.utils.URLUtils;
import com.pelverel.tv.views.activities.Login;
import com.pelverel.tv.views.activities.MainActivity;
import com.pelverel.tv.views.activities.PaidVideoListActivity;
import com.pelverel.tv.views.activities.PlansActivity;
import com.pelverel.tv.views.activities.PrivacyActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick handles all five text rows by dispatching on the clicked view's id.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener{
    /**
     * Set only when the host is a MainActivity. For any other host it stays null, which is why
     * deleteAccount checks it before logging out.
     */
    private MainActivity activity;
    /**
     * Both network tasks show and hide this bar, so they must start only after onCreateView has
     * assigned it.
     */
    private ProgressBar progressBar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity){
            this.activity = (MainActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings,container,false);

        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        // Hidden until a request starts in onPreExecute.
        progressBar.setVisibility(View.GONE);

        //************************ Notification toggle ************************
        String push_status = SharedPref.getKey(getActivity(),"push_status");

        SwitchCompat notification_switch = (SwitchCompat)view.findViewById(R.id.notification_toggle);

        // "1" checks the switch and "0" unchecks it. Any other stored value leaves the switch in
        // its layout default.
        if (push_status.equalsIgnoreCase("1")){
            notification_switch.setChecked(true);
        }else if (push_status.equalsIgnoreCase("0")){
            notification_switch.setChecked(false);
        }
        // The listener is attached after the initial setChecked, so seeding the switch from the
        // stored value does not send a request.
        notification_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Every user toggle sends one request whose status is the new state, "1" for on
                // and "0" for off.
                if (compoundButton.isChecked()){
                    notificationMethod(progressBar, "1");
                }else {
                    notificationMethod(progressBar, "0");
                }
            }
        });

        TextView privacy = (TextView)view.findViewById(R.id.privacy);
        privacy.setOnClickListener(this);

        TextView viewplans = (TextView)view.findViewById(R.id.viewplans);
        viewplans.setOnClickListener(this);

        TextView paidlist = (TextView)view.findViewById(R.id.paidlist);
        paidlist.setOnClickListener(this);

        TextView terms = (TextView)view.findViewById(R.id.terms);
        terms.setOnClickListener(this);

        TextView delete = (TextView)view.findViewById(R.id.delete_account);
        delete.setOnClickListener(this);

        return view;
    }


    /*
    * Notification Method
    * */
    private void notificationMethod(final ProgressBar progressBar,final String  status){

        // The anonymous task holds the fragment, and getActivity() returns null once the fragment
        // detaches, so the task keeps the activity it started from.
        final Context context = getActivity();
        // The anonymous AsyncTask keeps a reference to the enclosing fragment, and this annotation
        // only silences the lint warning about that.
        @SuppressLint("StaticFieldLeak")
        AsyncTask<JSONObject, JSONObject, JSONObject>asyncTask = new AsyncTask<JSONObject, JSONObject, JSONObject>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected JSONObject doInBackground(JSONObject... jsonObjects) {
                // The request body carries the stored id and token plus the requested status, for
                // example {"id":…, "token":…, "status":"1"}.
                JSONObject jsonObject = new JSONObject();
                // out stays null if building the JSON or the post throws, and onPostExecute treats
                // null as a connection timeout.
                JSONObject out = null;
                try {
                    // context is read on the background thread to load the stored ID and
                    // TOKEN.
                    jsonObject.put("id",SharedPref.getKey(context,"ID"));
                    jsonObject.put("token",SharedPref.getKey(context,"TOKEN"));
                    jsonObject.put("status",status);

                    Log.e("notification_post",""+status);
                    PostHelper postHelper = new PostHelper(context);
                    out = postHelper.Post(URLUtils.settings,jsonObject.toString());
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
                return out;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                // The bar is hidden in every outcome before the response is examined.
                progressBar.setVisibility(View.GONE);
                if (jsonObject != null){
                    Log.e("status",""+jsonObject);
                    String success = jsonObject.optString("success");
                    // success is compared as a string, ignoring case. optString returns an empty
                    // string for a missing key, so a response without "success" takes the error
                    // branch.
                    if (success.equalsIgnoreCase("true")){
                        UIUtils.showToastMsg(context,jsonObject.optString("message"));
                        // The stored value comes from the server's push_status, not the requested
                        // status, and the next onCreateView seeds the switch from it.
                        SharedPref.putKey(context,"push_status",jsonObject.optString("push_status"));
                    }else {
                        UIUtils.showToastMsg(context,jsonObject.optString("error"));
                        String error_code = jsonObject.optString("error_code");
                        // Only error_code "104" sends the user to Login with CLEAR_TOP. Every
                        // other code just shows the server's error text.
                        if (error_code.equalsIgnoreCase("104")){
                            Intent intent = new Intent(context, Login.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);
                        }
                    }
                }else {
                    // A null result shows the connection timeout string instead of a server
                    // message.
                    UIUtils.showToast(context,R.string.con_timeout);
                }
            }
        };

        // No arguments are passed because doInBackground builds its own body from stored values
        // and the captured status.
        asyncTask.execute();
    }//end Notification method

    @Override
    public void onClick(View view) {
        // Each case starts a different screen. Only delete_account goes through a dialog before
        // acting.
        switch (view.getId()){

            case R.id.paidlist:
                Intent intent2 = new Intent(getActivity(), PaidVideoListActivity.class);
                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent2);
                break;

            case R.id.viewplans:
                Intent intent1 = new Intent(getActivity(), PlansActivity.class);
                // PlansActivity receives type as the int 1, while PrivacyActivity below receives
                // type as a String. Each receiver has to read the extra with the matching type.
                intent1.putExtra("title","View Plans");
                intent1.putExtra("type",1);
                startActivity(intent1);
                break;

            case R.id.privacy:
                Intent intent = new Intent(getActivity(), PrivacyActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("title","Privacy Policy");
                // The same PrivacyActivity serves both pages, with type "1" for privacy and "2"
                // for terms.
                intent.putExtra("type","1");
                startActivity(intent);
                break;

            case R.id.terms:
                Intent intent3 = new Intent(getActivity(), PrivacyActivity.class);
                intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent3.putExtra("title","Terms and Conditions");
                intent3.putExtra("type","2");
                startActivity(intent3);
                break;
            case R.id.delete_account:
                // The confirmation is not cancelable, so back or an outside tap cannot dismiss it,
                // only Yes or No.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Are you sure? You want to delete your account?");
                builder.setCancelable(false);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Only a "manual" login_type needs the password dialog. Every other login
                        // type deletes at once with an empty password.
                        if(SharedPref.getKey(getActivity(),"login_type").equalsIgnoreCase("manual"))
                        {
                            showPasswordConfirmationDialog();
                        }else {
                            deleteAccount("");
                        }
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                // This is the last case, so the switch ends here without a break.
                builder.show();

        }//end switch

    }

    private void showPasswordConfirmationDialog()
    {
        // The dialog is not cancelable. It closes only through ignore or a submit that passes the
        // length check.
        final CustomDialog passwordDialog = new CustomDialog(getActivity());
        passwordDialog.setContentView(R.layout.dialog_delete_account);

        passwordDialog.setCancelable(false);
        final EditText password_text = (EditText) passwordDialog.findViewById(R.id.delete_password);
        ProgressBar pb = (ProgressBar)passwordDialog.findViewById(R.id.progress_bar);
        // The dialog's own bar stays hidden because the delete request shows the fragment's
        // progressBar instead.
        pb.setVisibility(ProgressBar.GONE);
        Button submit_btn = (Button)passwordDialog.findViewById(R.id.submit);
        Button ignore = (Button)passwordDialog.findViewById(R.id.ignore);

        ignore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordDialog.dismiss();
            }
        });

        submit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean check = false;
                String password = password_text.getText().toString().trim();
                // The check runs on the trimmed text. For example, "  abc " trims to "abc" with
                // length 3, so a toast is shown and the dialog stays open, while "abcdef" passes.
                if (((password.length() <= 0)||(password.length() < 6))){
                    UIUtils.showToastMsg(getActivity(),"Password must have 6 characters");
                    check = true;
                }
                if (!check) {
                    // The dialog is dismissed before the request starts, so only the fragment's
                    // progress bar shows while the task runs.
                    passwordDialog.dismiss();
                    deleteAccount(password);
                }
            }
        });
        passwordDialog.show();
    }

    private void deleteAccount(final String password)
    {
        // As in notificationMethod, the context is captured on the main thread when the task is
        // created and is used by every later step of the task.
        final Context context = getActivity();
        @SuppressLint("StaticFieldLeak")
        AsyncTask<JSONObject, JSONObject, JSONObject>asyncTask = new AsyncTask<JSONObject, JSONObject, JSONObject>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected JSONObject doInBackground(JSONObject... jsonObjects) {
                JSONObject jsonObject = new JSONObject();
                JSONObject out = null;
                try {
                    jsonObject.put("id",SharedPref.getKey(context,"ID"));
                    jsonObject.put("token",SharedPref.getKey(context,"TOKEN"));
                    // The body carries id, token and password, and the password is the empty
                    // string on the non-manual path.
                    jsonObject.put("password",password);
                    PostHelper postHelper = new PostHelper(context);
                    out = postHelper.Post(URLUtils.deleteAccount,jsonObject.toString());
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
                return out;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                progressBar.setVisibility(View.GONE);
                if (jsonObject != null){
                    String success = jsonObject.optString("success");
                    if (success.equalsIgnoreCase("true")){
                            UIUtils.showToastMsg(context,jsonObject.optString("message"));
                            // Logout runs only when onAttach captured a MainActivity. Otherwise
                            // the success toast is the only visible result.
                            if (activity!=null)
                            activity.logout();
                    }else {
                        // Failures here read the "error_messages" key, unlike the notification
                        // path, which reads "error".
                        UIUtils.showToastMsg(context,jsonObject.optString("error_messages"));
                    }
                }else {
                    // A null result shows the same timeout message as the notification request.
                    UIUtils.showToast(context,R.string.con_timeout);
                }
            }
        };

        // The task runs once per confirmed deletion, and nothing guards against a second tap
        // starting another.
        asyncTask.execute();
    }


}
