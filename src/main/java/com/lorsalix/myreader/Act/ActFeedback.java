/*
 * Lets the user type a short feedback message, shows contact lines whose trailing hint copies a
 * contact to the clipboard, and sends the message as one HTTP GET. onCreate wires the widgets, and
 * the send handler calls the static sendFeedback. That method runs the request on a PriorityThread
 * held in the shared static feedbackThread and reports through FeedbackListener from that thread.
 * buildFeedbackUrl assembles the query from app and device details, using urlEncode for each part.
 * The callbacks get back to the activity through postTask, and the ProgressBar the handler appends
 * to the action layout doubles as the in-flight marker.
 */
package com.lorsalix.myreader.Act;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.NetworkUtil;
import com.lorsalix.myreader.account.ShareManager;
import com.lorsalix.myreader.stat.PrefsStore;
import com.lorsalix.myreader.stat.PriorityThread;
import com.lorsalix.myreader.stat.Stat;
import com.lorsalix.myreader2.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ActFeedback extends BaseAct
{
    /**
     * Holds the most recent request thread, shared by all instances. sendFeedback replaces it and
     * onDestroy interrupts it, so only one request thread is kept running at a time.
     */
    private static PriorityThread feedbackThread = null;

    public ActFeedback()
    {
        super(ActFeedback.class.getName());
    }


    /**
     * Reports the outcome of one request: onSuccess when a non-empty reply was read, onFailure on
     * any exception or an empty reply. Both are called on the request thread, so implementations
     * must not touch views directly.
     */
    public interface FeedbackListener
    {
        void onSuccess();
        void onFailure();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_feedback);


        // 设置标题
        TextView tvCaption = findViewById(R.id.labelCaption);
        if(tvCaption != null)
            tvCaption.setText(getResources().getString(R.string.act_feedback_name));

        // 最多留言数量
        final int giMaxCount = 60;

        final String gsNoticeFmt = getResources().getString(R.string.feedback_edit_notice);
        final TextView tvNotice = findViewById(R.id.notice);
        tvNotice.setText(String.format(gsNoticeFmt, giMaxCount));

        final EditText etText = findViewById(R.id.editText);
        etText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String strContent = etText.getText().toString();
                // Deleting every character the class matches leaves the rest, so the length
                // difference is the count of half-weight characters.
                String strRemove = strContent.replaceAll("[0-9a-zA-Z,.!-_]", "");
                //ASCII字符算半个
                float fLength = strContent.length() - strRemove.length();
                // The remaining budget is fLength/2 + 60 - length, rounded up for display. For
                // example, 10 matched letters plus 5 other characters give 5 + 60 - 15 = 50, and 3
                // letters alone give 1.5 + 60 - 3 = 58.5, shown as 59.
                tvNotice.setText(String.format(gsNoticeFmt, (int)Math.ceil(fLength/2 + giMaxCount - strContent.length())));
                // When over budget, the last character of the text is dropped. setText fires this
                // watcher again, so trimming repeats one character at a time until the budget is
                // no longer negative; the cursor is then put back at the end.
                if(fLength / 2 + giMaxCount - strContent.length() < 0)
                {
                    etText.setText(strContent.substring(0, strContent.length() - 1));
                    Editable ea = etText.getText();
                    Selection.setSelection(ea, ea.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send area is shown only while the box holds text, so an empty message cannot
                // be sent from it.
                if(TextUtils.isEmpty(s))
                {
                    findViewById(R.id.actionLayout).setVisibility(View.GONE);
                }
                else
                {
                    findViewById(R.id.actionLayout).setVisibility(View.VISIBLE);
                }
            }
        });

        // QQ
        TextView tvQQ = findViewById(R.id.qq);
        String strQQCopy = getResources().getString(R.string.feedback_contact_click_to_copy);
        // The group id comes from preferences, with a built-in fallback when the key is absent.
        String strQQGroupId = PrefsStore.getInstance().getString("Share.QQGroupID", "123456789");
        String strQQ = getResources().getString(R.string.feedback_contact_qq_prefix) + " " + strQQGroupId +"  " + strQQCopy;

        // Set the TextView's text
        SpannableString spStrQQ = new SpannableString(strQQ);
        // The colour span and the click span both cover the copy hint, which indexOf locates in
        // the assembled line; LinkMovementMethod, set below, is what delivers taps to a
        // ClickableSpan.
        spStrQQ.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cr_blue)), strQQ.indexOf(strQQCopy),
                strQQ.indexOf(strQQCopy) + strQQCopy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan cs = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ShareManager.copyQQGroupId(ActFeedback.this, null);
            }
        };
        spStrQQ.setSpan(cs, strQQ.indexOf(strQQCopy), strQQ.indexOf(strQQCopy) + strQQCopy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvQQ.setText(spStrQQ);
        tvQQ.setMovementMethod(LinkMovementMethod.getInstance());

        // E-mail
        final TextView tvEmail = findViewById(R.id.email);
        String strEmailCopy = getResources().getString(R.string.feedback_contact_click_to_copy);
        final String strEmail = getResources().getString(R.string.feedback_app_email);
        String strEmailContact = getResources().getString(R.string.feedback_contact_email_prefix) + " " + strEmail + "  " + strEmailCopy;

        // Set the TextView's text
        SpannableString spStrEmail = new SpannableString(strEmailContact);
        spStrEmail.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cr_blue)), strEmailContact.indexOf(strEmailCopy),
                strEmailContact.indexOf(strEmailCopy) + strEmailCopy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        cs = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AppCommon.showToastRes(R.string.feedback_contact_copied);

                widget.invalidate();

                // Puts the address from resources on the clipboard under the label "contact".
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("contact", strEmail);
                clipboard.setPrimaryClip(clip);
            }

        };
        spStrEmail.setSpan(cs, strEmailContact.indexOf(strEmailCopy), strEmailContact.indexOf(strEmailCopy) + strEmailCopy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvEmail.setText(spStrEmail);
        tvEmail.setMovementMethod(LinkMovementMethod.getInstance());

        // Facebook group
        TextView tvFacebook = findViewById(R.id.facebook);
        String strFacebookCopy = getResources().getString(R.string.feedback_contact_click_to_copy);
        String strFacebookGroupName = getResources().getString(R.string.feedback_exchange_group);
        String strFacebook = getResources().getString(R.string.feedback_contact_facebook_prefix) + " " + strFacebookGroupName +"  " + strFacebookCopy;

        // Set the TextView's text
        SpannableString spStrFacebook = new SpannableString(strFacebook);
        spStrFacebook.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cr_blue)), strFacebook.indexOf(strFacebookCopy),
                strFacebook.indexOf(strFacebookCopy) + strFacebookCopy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan csFacebook = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AppCommon.showToastRes(R.string.feedback_contact_copied);

                widget.invalidate();

                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies a fixed literal, independent of the group name resource shown in the
                // line.
                ClipData clip = ClipData.newPlainText("contact", "读者社区");
                clipboard.setPrimaryClip(clip);
            }
        };
        spStrFacebook.setSpan(csFacebook, strFacebook.indexOf(strFacebookCopy), strFacebook.indexOf(strFacebookCopy) + strFacebookCopy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvFacebook.setText(spStrFacebook);
        tvFacebook.setMovementMethod(LinkMovementMethod.getInstance());


        // 发送按钮
        final TextView tvAction = findViewById(R.id.action);
        final LinearLayout llAction = findViewById(R.id.actionLayout);
        llAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Stat.getInstance().addKey("UI.Click.ActFeedback.Commit");

                // A second child means the ProgressBar added at the end of this handler is still
                // there, so a request is in flight. onFailure removes it to allow a retry, while
                // onSuccess removes it and disables the layout.
                if (llAction.getChildCount() > 1)
                    return;

                // sendFeedback may first block on join() of an earlier request thread before it
                // starts this one.
                sendFeedback(etText.getText().toString(), new FeedbackListener() {
                    // The callbacks reach the activity through this weak reference and skip the UI
                    // work once it has been collected.
                    WeakReference<BaseAct> weakAct = new WeakReference<BaseAct>(ActFeedback.this);

                    @Override
                    public void onSuccess()
                    {
                        if(weakAct.get() == null)
                            return;

                        // This callback runs on the request thread, so the view changes are
                        // posted. The ProgressBar at index 1 is removed only if it really is a
                        // ProgressBar, and the layout is disabled so the guard never re-sends.
                        ActFeedback.this.postTask(new AppCommon.CompletionListener() {
                            @Override
                            public void onComplete() {
                                BaseAct act = weakAct.get();
                                if(act == null)
                                    return;
                                TextView tvCaption = act.findViewById(R.id.action);
                                tvCaption.setText(act.getResources().getString(R.string.feedback_done));

                                LinearLayout llActionLayout = act.findViewById(R.id.actionLayout);
                                if (llActionLayout.getChildCount() > 1 && llActionLayout.getChildAt(1) instanceof ProgressBar) {
                                    llActionLayout.removeViewAt(1);
                                }
                                llActionLayout.setEnabled(false);
                                tvCaption.setText(R.string.toast_feedback_commit);
                                AppCommon.showToastRes(R.string.toast_feedback_commit);
                            }
                        });

                        // Finishes the screen 800 ms later so the confirmation stays visible
                        // briefly; the weak reference again guards against a destroyed activity.
                        ActFeedback.this.postTaskDelayed(new AppCommon.CompletionListener() {
                            @Override
                            public void onComplete() {
                                BaseAct act = weakAct.get();
                                if(act == null)
                                    return;
                                act.finish();
                            }
                        }, 800);
                    }

                    @Override
                    public void onFailure()
                    {
                        AppCommon.showToast(AppMain.getInstance().getResources().getString(R.string.feedback_internet_exception));

                        // Take the progress bar away again, so the click guard lets the user retry
                        ActFeedback.this.postTask(new AppCommon.CompletionListener() {
                            @Override
                            public void onComplete() {
                                // Index 1 is the ProgressBar appended by the click handler. With
                                // it gone the child count drops to one, and the guard above
                                // accepts the next tap.
                                llAction.removeViewAt(1);
                                tvAction.setText(R.string.ui_send);
                            }
                        });
                    }
                });

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(etText.getWindowToken(), 0);

                // The label and spinner change after the request has been started; the spinner
                // becomes child 1 of the layout, which is what the guard and callbacks look for.
                tvAction.setText(getResources().getString(R.string.feedback_applying));

                // The spinner side is 75% of the layout height and its margin 12.5% of the label
                // height. For example, a 48 px layout and a 40 px label give a 36 px spinner with
                // 5 px margins.
                int size = (int)(llAction.getHeight()*0.75f);
                ProgressBar pb = new ProgressBar(ActFeedback.this);
                pb.setIndeterminate(true);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                int mar = (int)(tvAction.getHeight()*0.125f);
                lp.setMargins(mar, mar, mar, mar);
                pb.setLayoutParams(lp);

                llAction.addView(pb);
            }
        });

        // 添加状态栏填充块
        LinearLayout llCaption = (LinearLayout) findViewById(R.id.caption);
        super.adjustBlankView(llCaption);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Interrupting also disconnects the request's connection (see the interrupt override), so
        // a pending read fails and the thread ends through its catch block.
        if(ActFeedback.feedbackThread != null) {
            ActFeedback.feedbackThread.interrupt();
        }
    }

    /**
     * Starts one feedback request for content and reports to feedbackListener, which may be null.
     * Any earlier thread is interrupted and joined first, so the caller blocks until it ends; if
     * that join is itself interrupted, the old reference is simply overwritten.
     */
    public static void sendFeedback(final String content, final FeedbackListener feedbackListener) {
        if (ActFeedback.feedbackThread != null) {
            ActFeedback.feedbackThread.interrupt();
            try {
                ActFeedback.feedbackThread.join();
                ActFeedback.feedbackThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        ActFeedback.feedbackThread = new PriorityThread("ActFeedback.Feedback") {
            // Kept as a field so that interrupt(), called from another thread, can disconnect the
            // request in progress.
            private HttpURLConnection connection = null;
            public void run() {
                super.run();

                DataInputStream in = null;
                try {
                    URL url = new URL(buildFeedbackUrl(content, "Feedback"));

                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(20000);
                    connection.setUseCaches(false);
                    connection.connect();

                    in = new DataInputStream(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line = "";
                    String result = "";
                    // The whole reply body is concatenated without line breaks; only whether it is
                    // empty matters.
                    while ((line = reader.readLine()) != null)
                        result += line;

                    // An empty reply is turned into an exception so it reaches the same onFailure
                    // path as network errors.
                    if(TextUtils.isEmpty(result))
                        throw new IOException("Empty answer from the feedback gate");
                    if(!TextUtils.isEmpty(result)
                            && feedbackListener != null)
                        feedbackListener.onSuccess();
                } catch (Exception e) {
                    // Any failure is reported as onFailure, including a malformed URL or a read
                    // broken by the disconnect in interrupt().
                    if(feedbackListener != null)
                        feedbackListener.onFailure();
                } finally {
                    // Stream and connection are released on every path; a close error is only
                    // printed.
                    try {
                        if (in != null)
                            in.close();
                        if (connection != null)
                            connection.disconnect();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Besides setting the interrupt flag, this drops the connection, because a blocking
            // socket read does not react to the flag alone.
            public void interrupt() {
                super.interrupt();
                if (connection != null)
                    connection.disconnect();
            };
        };

        ActFeedback.feedbackThread.start();
    }

    /**
     * Builds the GET URL for the feedback gate. The statement and eight values are each
     * urlEncoded, and the values are appended in column order: app, ver, commit_time, machine,
     * osver, type, caption, content.
     */
    public static String buildFeedbackUrl(String content, String strType)
    {
        Resources res = AppMain.getInstance().getResources();
        String strApp = res.getString(R.string.app_name);
        // The app name gets a platform suffix, so a name X becomes X_Android_Pad in pad mode and
        // X_Android otherwise.
        if(AppCommon.padMode)
            strApp += "_Android_Pad";
        else
            strApp += "_Android";
        String strVersion = AppCommon.getAppVersionName(AppMain.getInstance());
        String strTime = NetworkUtil.getTimeString();
        String strModel = Build.MODEL;
        String strOs = Build.VERSION.RELEASE;
        // The non-short-circuit | evaluates both flags: a non-release build or debug mode marks
        // the caption "develop mode".
        String strCaption = (!AppCommon.releaseMode | AppCommon.debugMode) ? "develop mode" : "no special";

        // The values travel as parameters p, in the order of the placeholders, and the gate binds them
        String strRequest = "INSERT INTO feedback(app, ver, commit_time, machine, osver, type, caption, content) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        // The gate base comes from preferences with a built-in fallback; the statement goes in the
        // sql parameter and the reply is requested as html.
        String strUrl = PrefsStore.getInstance().getString("Feedback.GateUrl", "http://203.0.113.10:48011") + "/dbgatequery?db=feedback&resultfmt=html&sql=" + urlEncode(strRequest, "utf-8");
        for (String strValue : new String[]{strApp, strVersion, strTime, strModel, strOs, strType, strCaption, content})
            strUrl += "&p=" + urlEncode(strValue, "utf-8");
        return strUrl;
    }

    /**
     * Percent-encodes value in the given charset. It returns an empty string for null and throws
     * IllegalArgumentException for an unknown charset.
     */
    public static String urlEncode(final String value, final String encoding)
    {
        try
        {
            // URLEncoder form-encodes, so its output is patched. '+' means a space (a literal plus
            // is already %2B) and becomes %20, '*' becomes %2A, and ~ and / are left plain. For
            // example, "a b/c*" encodes to "a+b%2Fc*" and ends as "a%20b/c%2A".
            return (value == null) ? "" : URLEncoder.encode(value, encoding)
                    .replace(" ", "%20")
                    .replace("+", "%20")
                    .replace("*", "%2A")
                    .replace("%7E", "~")
                    .replace("%2F", "/");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalArgumentException("Failed to encode the URI.", e);
        }
    }

}
