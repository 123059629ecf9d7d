/*
 * Runs a landscape logon screen that shows each configured domain as a row with a user name, a
 * password, a verify button and a use checkbox. It opens CategoriesActivity once at least one
 * domain is both verified and selected. onCreate loads decrypted strings into AppSettings, styles
 * the logon button and starts a DATA_RESET ContentLoaderTask, passing the activity as its
 * TaskCallback. processFinish then branches on the size of the returned list: a null list builds
 * the rows, an empty one starts a NO_COMMAND task, and a one-element list reports a verification
 * started by validate. validate records the domain being checked and its row in verifyingDomain
 * and verifyingView so that the single-element result can be matched back, and saveDomains starts
 * a DATA_BACKUP_TABLE task after each change. D-pad key listeners on the row widgets and on the
 * logon button move focus along ids chained between neighbouring rows, and Back on any of them
 * opens ExitDialog.
 */
package app.channels.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import app.parser.AppSettings;
import app.parser.Domain;
import app.ui.widgets.ContentLoaderTask;
import app.ui.widgets.FocusHelper;
import app.ui.widgets.TaskCallback;
import app.ui.widgets.UiHelper;

import security.strings.StringCrypto;

/**
 * Also serves as the TaskCallback handed to every ContentLoaderTask it starts, so task results
 * come back through processFinish and progress text through updateStatus.
 */
public class LogonActivity extends AppCompatActivity  implements TaskCallback {
    /**
     * Set to this in onCreate and again in onPostResume. It is cast back to LogonActivity wherever
     * a callback or an activity argument is needed for ContentLoaderTask or UiHelper.cToast.
     */
    Context context;
    /**
     * Domain whose credentials are being checked. It is non-null from the moment validate starts
     * the DATA_USER task until processFinish handles the one-element result, and validate refuses
     * a second check while it is set.
     */
    Domain verifyingDomain=null;
    /**
     * Row view belonging to verifyingDomain. processFinish uses it to put the tick image on that
     * row when the check succeeds, and it is cleared together with verifyingDomain.
     */
    View verifyingView=null;

    /**
     * Confirmation dialog shown by exitAppDialog. Yes finishes the owning activity and No only
     * closes the dialog.
     */
    class ExitDialog extends Dialog implements
            View.OnClickListener {


        /**
         * The activity that the Yes button finishes.
         */
        public Activity activity;
        public Dialog dialog;
        public Button yes, no;

        /**
         * Keeps the activity so that onClick can finish it, since the dialog itself only knows the
         * activity as its context.
         */
        public ExitDialog(Activity a) {
            super(a);
            activity = a;
        }

        @Override
        public void onClick(View v) {
            // Every click falls through to the dismiss after the switch, so the dialog also closes
            // after Yes has finished the activity.
            switch (v.getId()) {
                case R.id.btn_yes:
                    activity.finish();
                    break;
                case R.id.btn_no:
                    dismiss();
                    break;
                default:
                    break;
            }
            dismiss();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Android requires window features to be requested before content is set, so this call
            // must stay ahead of setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_exit);
            yes = findViewById(R.id.btn_yes);
            no = findViewById(R.id.btn_no);
            yes.setOnClickListener(this);
            no.setOnClickListener(this);
            // Premium builds recolour the root layout and both buttons from the login colour
            // strings. Color.parseColor throws IllegalArgumentException for a string it cannot
            // parse, for example anything other than forms such as #RRGGBB or a known colour name.
            if (AppSettings.PREMIUM) {
                if (AppSettings.loginbackgroundcolour != null) {
                    LinearLayout rootLayout;
                    rootLayout = findViewById(R.id.rootactivity);
                    int ccolor = Color.parseColor(AppSettings.loginbackgroundcolour);
                    rootLayout.setBackgroundColor(ccolor);
                    yes.setBackgroundColor(ccolor);
                    no.setBackgroundColor(ccolor);
                }
                if (AppSettings.logintextcolour != null) {
                    int tcolor = Color.parseColor(AppSettings.logintextcolour);
                    yes.setTextColor(tcolor);
                    no.setTextColor(tcolor);
                }
            }
        }
    }

    /**
     * Creates and shows a new ExitDialog on each call. The Back branch of every key listener built
     * in processFinish calls it.
     */
    private void exitAppDialog() {
        ExitDialog edlg=new ExitDialog(LogonActivity.this);
        edlg.show();
    }

    /**
     * Starts a DATA_BACKUP_TABLE task with this activity as its callback. It runs after a
     * successful verification and whenever a use checkbox changes. An exception from building or
     * starting the task is only printed, so the screen carries on.
     */
    private void saveDomains()
    {
        try {
            new ContentLoaderTask(context, ContentLoaderTask.DATA_BACKUP_TABLE, context.getFilesDir().getAbsolutePath(), (LogonActivity) context).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the row's name, user and password widgets by tags built from the row id. It copies the
     * typed credentials onto the matching Domain in AppSettings.DOMAINS and then starts a
     * DATA_USER task for that domain. For a row whose generated id is 42, the tags are
     * domainName42, userName42 and userPassword42, which are the same strings processFinish set
     * when it built the row.
     */
    private void validate(View v)
    {
        // One check at a time: processFinish judges the result against verifyingDomain.
        if (verifyingDomain != null)
            return;
        TextView domainname=v.findViewWithTag(String.format("domainName%s",v.getId()));
        EditText domainuser= (EditText) v.findViewWithTag(String.format("userName%s",v.getId()));
        EditText domainpass= (EditText) v.findViewWithTag(String.format("userPassword%s",v.getId()));
        Domain tempDomain=null;
        // Matches on display name and stops at the first hit, so when names repeat only the first
        // domain with that name is used. The credentials are written to that domain before the
        // task runs, whatever the outcome of the check.
        for(Domain d:AppSettings.DOMAINS)
        {
            if(d.getName().equals(domainname.getText().toString()))
            {
                tempDomain=d;
                d.setUserName(domainuser.getText().toString());
                d.setPassword(domainpass.getText().toString());
                break;
            }
        }

        // When no domain matches, a toast is shown and verifyingDomain stays null, so a later
        // press can start a check.
        if(tempDomain==null)
            UiHelper.cToast("Domain not found.",(LogonActivity) context,context,Toast.LENGTH_SHORT);
        else {
            try {
                ContentLoaderTask clt=new ContentLoaderTask(context, ContentLoaderTask.DATA_USER, context.getFilesDir().getAbsolutePath(), (LogonActivity) context);
                clt.setDomain(tempDomain);
                // Both fields are set before execute, so that processFinish can read them when the
                // one-element result arrives.
                verifyingDomain =tempDomain;
                verifyingView =v;
                clt.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prepares global state before any task runs: the decrypted resource strings, the shared
     * Picasso instance and AppSettings.DBPath. It then styles and wires the logon button and
     * starts the DATA_RESET task, whose result drives what processFinish builds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logon);
        // Locks the screen to landscape, so the layout only has to serve that orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Each resource string is passed through StringCrypto.decryptString, and the plain result
        // is kept in a static AppSettings field.
        AppSettings.STRINGS_APP_NAME= StringCrypto.decryptString(getResources().getString(R.string.app_name));
        AppSettings.STRINGS_DOMAIN=StringCrypto.decryptString(getResources().getString(R.string.domain));
        AppSettings.STRINGS_APKLOC=StringCrypto.decryptString(getResources().getString(R.string.apkloc));
        AppSettings.STRINGS_DIALOG_TEXT=StringCrypto.decryptString(getResources().getString(R.string.dialog_text));
        AppSettings.STRINGS_DIALOG_YES=StringCrypto.decryptString(getResources().getString(R.string.dialog_text_yes));
        AppSettings.STRINGS_DIALOG_NO=StringCrypto.decryptString(getResources().getString(R.string.dialog_text_no));

        // Picasso is built only when AppSettings does not already hold one, and it uses an OkHttp3
        // downloader. Building it with the application context keeps the shared instance from
        // holding on to this activity.
        if(AppSettings.picasso==null)
            AppSettings.picasso=new Picasso.Builder(getApplicationContext())
                    .downloader(new OkHttp3Downloader(getApplicationContext()))
                    .build();
        
        // Records the app's private files directory, which is the same path passed to every
        // ContentLoaderTask started here.
        AppSettings.DBPath=getFilesDir().getAbsolutePath();
        context=this;

        Button btnlogon=findViewById(R.id.logon_logon);

        if (AppSettings.PREMIUM) {
            if (AppSettings.loginbackgroundcolour != null) {
                int icolor = Color.parseColor(AppSettings.loginbackgroundcolour);
                // Reuses the edit-text shape as the button background, filled with the login
                // colour. A stroke width of 0 removes its outline.
                GradientDrawable drawable = (GradientDrawable) this.getResources().getDrawable(R.drawable.edittext_view_display, null);
                drawable.setColor(icolor);
                drawable.setStroke(0, Color.WHITE);
                btnlogon.setBackground(drawable);
            }
            if (AppSettings.logintextcolour != null)
                btnlogon.setTextColor(Color.parseColor(AppSettings.logintextcolour));
        }

        // While focused, the button shows the highlighted shape, tinted with the premium highlight
        // colour when one is configured.
        btnlogon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                              @Override
                                              public void onFocusChange(View view, boolean hasFocus) {
                                                  Button b=(Button)view;
                                                  if(hasFocus)
                                                  {
                                                      GradientDrawable drawable = (GradientDrawable) view.getResources().getDrawable(R.drawable.image_view_display_highlighted, null);
                                                      if (AppSettings.PREMIUM) {
                                                          if (AppSettings.loginbackgroundhighlightcolour != null)
                                                            drawable.setColor(Color.parseColor(AppSettings.loginbackgroundhighlightcolour));
                                                      }
                                                      b.setBackground(drawable);
                                                  }
                                                  else {
                                                        GradientDrawable drawable = (GradientDrawable) view.getResources().getDrawable(R.drawable.button_view_display, null);
                                                        if (AppSettings.PREMIUM) {
                                                            if (AppSettings.loginbackgroundcolour != null)
                                                                drawable.setColor(Color.parseColor(AppSettings.loginbackgroundcolour));
                                                        }
                                                        b.setBackground(view.getResources().getDrawable(R.drawable.button_view_display, null));
                                                  }
                                              }
                                          }
        );
        // Opens CategoriesActivity only if some domain has auth "1" and its use flag set;
        // otherwise it shows a toast. The DPAD_CENTER branch of the key listener added in
        // processFinish applies the same rule.
        btnlogon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isvalidated=false;
                for(Domain domain: AppSettings.DOMAINS)
                {
                    // Null domains and null auth values are skipped instead of being dereferenced.
                    if(domain!=null && domain.getAuth()!=null && domain.getAuth().equals("1") && domain.isValidate())
                    {
                        isvalidated=true;
                        break;
                    }
                }
                
                if(isvalidated) {
                    Intent intent = new Intent(LogonActivity.this.context, CategoriesActivity.class);
                    LogonActivity.this.context.startActivity(intent);
                }
                else
                    UiHelper.cToast("Please verify at least 1 domain and select it for use.", (LogonActivity) context, context, Toast.LENGTH_SHORT);
            }
        });
        // Its result is delivered to processFinish, which chooses the next step from the size of
        // the returned list.
        try {
            ContentLoaderTask clt = new ContentLoaderTask(this, ContentLoaderTask.DATA_RESET, getFilesDir().getAbsolutePath(), this);
            clt.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the system bars each time the activity comes back to the front, and points context at
     * this activity again.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        UiHelper.HideBars(getWindow(),false);
        context=this;
    }

    /**
     * Uses the size of the result list to decide what to do. A null list (size -1) builds the
     * screen from AppSettings, an empty list starts a NO_COMMAND task, and one element reports the
     * outcome of the check started in validate. Lists with two or more elements match no branch
     * and change nothing.
     */
    @Override
    public void processFinish(LinkedList linkedList) {
        // -1 marks a null list, so that it stays distinct from an empty one.
        int resultSize=-1;
        if(linkedList!=null) {
            resultSize = linkedList.size();
        }
        if(resultSize==0)
        {
            try {
                // This activity is passed as the callback again, so the NO_COMMAND result is
                // handled by this method as well.
                ContentLoaderTask clt = new ContentLoaderTask(this, ContentLoaderTask.NO_COMMAND, getFilesDir().getAbsolutePath(), this);
                clt.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if(resultSize==-1) {
            ImageView iv_logon_logo = findViewById(R.id.logon_logo);
            // A blank or null logo leaves the ImageView as the layout defines it.
            if (AppSettings.LOGO != null && AppSettings.LOGO.trim().length() > 0) {
                // Logos ending in gif are loaded through Glide, which handles animated GIFs. The
                // loaded drawable is set as the ImageView's background through a SimpleTarget, not
                // as its image. Other logos load through the shared Picasso instance.
                if(AppSettings.LOGO.endsWith("gif"))
                {
                    Glide.with(iv_logon_logo.getContext())
                            .load(AppSettings.LOGO)
                            .into(new SimpleTarget<Drawable>() {
                                @Override
                                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                    iv_logon_logo.setBackground(resource);
                                }
                            });
                }
                else {
                    AppSettings.picasso.load(AppSettings.LOGO).into(iv_logon_logo);
                }
            }

            ImageView iv_logon_background = findViewById(R.id.logon_background);
            ConstraintLayout rootlayout = findViewById(R.id.rootactivity);

            // Chooses the background in this order: the logon-specific image if it is non-null,
            // then the general background image if it is non-blank, then a solid colour from
            // BACKGROUNDCOLOR. Names ending in gif go through Glide, and all other images go
            // through Picasso with fit(), which scales them to the ImageView's size.
            if (AppSettings.BACKGROUNDIMAGELOGON != null) {
                if(AppSettings.BACKGROUNDIMAGELOGON.endsWith("gif"))
                {
                    Glide.with(rootlayout.getContext())
                            .load(AppSettings.BACKGROUNDIMAGELOGON)
                            .into(iv_logon_background);
                }
                else {
                    AppSettings.picasso.load(AppSettings.BACKGROUNDIMAGELOGON).fit().into(iv_logon_background);
                }
            }
            else {
                if (AppSettings.BACKGROUNDIMAGE != null && AppSettings.BACKGROUNDIMAGE.trim().length() != 0) {
                    if(AppSettings.BACKGROUNDIMAGE.endsWith("gif"))
                    {
                        Glide.with(rootlayout.getContext())
                                .load(AppSettings.BACKGROUNDIMAGE)
                                .into(iv_logon_background);
                    }
                    else {
                        AppSettings.picasso.load(AppSettings.BACKGROUNDIMAGE).fit().into(iv_logon_background);
                    }
                }
                else {
                    iv_logon_background.setBackgroundColor(Color.parseColor(AppSettings.BACKGROUNDCOLOR));
                }
            }

            // These lists stay parallel. Index i of each one holds row i's view, or the generated
            // id of its user field, password field, verify button or checkbox. This lets the
            // chaining loop below pair row i with row i+1.
            LinkedList<View> snippetviews = new LinkedList<View>();

            LinkedList<Integer> domainuserIDs = new LinkedList<Integer>();
            LinkedList<Integer> domainpassIDs = new LinkedList<Integer>();
            LinkedList<Integer> verifybtnIDs = new LinkedList<Integer>();
            LinkedList<Integer> usecheckboxIDs = new LinkedList<Integer>();

            // Rows are built only when DOMAINS has at least one entry. Otherwise snippetviews
            // stays empty, and the logon key listener skips its move to the first row.
            if (AppSettings.DOMAINS != null && AppSettings.DOMAINS.size() > 0) {
                // The url-to-name table is filled only once, on first use. When urls repeat, the
                // first domain's name is kept.
                if (AppSettings.DOMAINSHASH == null) {
                    AppSettings.DOMAINSHASH = new Hashtable<>();

                    for (Domain d : AppSettings.DOMAINS) {
                        if (!AppSettings.DOMAINSHASH.containsKey(d.getUrl())) {
                            AppSettings.DOMAINSHASH.put(d.getUrl(), d.getName());
                        }
                    }
                }

                LinearLayout ll_domains = findViewById(R.id.logon_domain_linear_layout);

                // Each row is inflated from the same layout, so its widgets start with the same
                // ids as every other row. Giving each widget a freshly generated id, and tagging
                // it with the row id, keeps every lookup inside its own row.
                for (Domain d : AppSettings.DOMAINS) {
                    // Final copies let the anonymous listeners below capture this row's domain and
                    // view.
                    final Domain domain=d;
                    // Inflated without a parent, then attached to ll_domains at the end of this
                    // iteration.
                    View dview = getLayoutInflater().inflate(R.layout.domain_snippet, null);
                    dview.setId(View.generateViewId());
                    snippetviews.addLast(dview);
                    final View childView=dview;
                    TextView named=dview.findViewById(R.id.domainName);
                    named.setText(d.getName());
                    named.setId(View.generateViewId());
                    named.setTag(String.format("domainName%s",dview.getId()));
                    Button verifyBtn=dview.findViewById(R.id.verifyAccount);
                    verifyBtn.setId(View.generateViewId());
                    verifybtnIDs.addLast(verifyBtn.getId());
                    verifyBtn.setTag(String.format("verifyAccount%s",dview.getId()));
                    EditText un=dview.findViewById(R.id.userName);
                    un.setId(View.generateViewId());
                    domainuserIDs.addLast(un.getId());
                    un.setTag(String.format("userName%s",dview.getId()));
                    EditText up=dview.findViewById(R.id.userPassword);
                    up.setId(View.generateViewId());
                    domainpassIDs.addLast(up.getId());
                    up.setTag(String.format("userPassword%s",dview.getId()));
                    CheckBox cb=dview.findViewById(R.id.useAccount);
                    // The checkbox starts from the domain's stored use flag.
                    cb.setChecked(d.isValidate());
                    cb.setId(View.generateViewId());
                    usecheckboxIDs.addLast(cb.getId());
                    cb.setTag(String.format("useAccount%s",dview.getId()));
                    final CheckBox useAccount=cb;
                    // The logon button is fetched for each row so that every row's listeners can
                    // move focus to it or restyle it.
                    final Button logonServiced=findViewById(R.id.logon_logon);

                    if (AppSettings.PREMIUM) {
                        if (AppSettings.loginbackgroundcolour != null) {
                            int icolor = Color.parseColor(AppSettings.loginbackgroundcolour);

                                // mutate gives this drawable its own state, so tinting it does not
                                // change other drawables loaded from the same resource. The name
                                // label gets a 3-pixel white outline, while the credential fields
                                // get none.
                                GradientDrawable drawable = (GradientDrawable) rootlayout.getResources().getDrawable(R.drawable.edittext_view_display, null).mutate();
                                drawable.setColor(icolor);
                                drawable.setStroke(3, Color.WHITE);
                                named.setBackground(drawable);

                                // drawable2 is shared by the user and password fields of this row,
                                // so both always show the same fill.
                                GradientDrawable drawable2 = (GradientDrawable) rootlayout.getResources().getDrawable(R.drawable.edittext_view_display, null).mutate();
                                drawable2.setColor(icolor);
                                drawable2.setStroke(0, Color.WHITE);
                                un.setBackground(drawable2);
                                up.setBackground(drawable2);

                                verifyBtn.setBackgroundColor(icolor);

                                // Every premium row repaints the logon button with the highlight
                                // shape and the highlight colour, when that colour is set.
                                GradientDrawable drawable3 = (GradientDrawable) rootlayout.getResources().getDrawable(R.drawable.image_view_display_highlighted, null);
                                if (AppSettings.loginbackgroundhighlightcolour != null)
                                    drawable3.setColor(Color.parseColor(AppSettings.loginbackgroundhighlightcolour));

                                logonServiced.setBackground(drawable3);

                        }

                        if (AppSettings.logintextcolour != null) {
                            int tcolor = Color.parseColor(AppSettings.logintextcolour);
                            named.setTextColor(tcolor);
                            un.setTextColor(tcolor);
                            up.setTextColor(tcolor);
                            verifyBtn.setTextColor(tcolor);
                            logonServiced.setTextColor(tcolor);
                        }
                    }

                    // On focus, the field takes the highlighted shape and the cursor moves to
                    // position 0. On blur, the plain shape returns, recoloured for premium builds.
                    un.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                          @Override
                                                          public void onFocusChange(View view, boolean hasFocus) {
                                                              EditText e = (EditText) view;
                                                              if (hasFocus) {
                                                                  GradientDrawable drawable = (GradientDrawable) view.getResources().getDrawable(R.drawable.edittext_view_display_highlighted, null);
                                                                  if (AppSettings.PREMIUM) {
                                                                      if (AppSettings.loginbackgroundhighlightcolour != null)
                                                                          drawable.setColor(Color.parseColor(AppSettings.loginbackgroundhighlightcolour));
                                                                  }
                                                                   e.setBackground(drawable);
                                                                  e.setSelection(0, 0);
                                                              } else {
                                                                  GradientDrawable drawable = (GradientDrawable) view.getResources().getDrawable(R.drawable.edittext_view_display, null);
                                                                  if (AppSettings.PREMIUM) {
                                                                      if (AppSettings.loginbackgroundcolour != null)
                                                                          drawable.setColor(Color.parseColor(AppSettings.loginbackgroundcolour));
                                                                  }
                                                                  e.setBackground(drawable);
                                                              }
                                                          }
                                                      }
                    );
                    up.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                              @Override
                                              public void onFocusChange(View view, boolean hasFocus) {
                                                  EditText e=(EditText)view;
                                                  if(hasFocus) {
                                                      GradientDrawable drawable = (GradientDrawable) view.getResources().getDrawable(R.drawable.edittext_view_display_highlighted, null);
                                                      if (AppSettings.PREMIUM) {
                                                          if (AppSettings.loginbackgroundhighlightcolour != null)
                                                              drawable.setColor(Color.parseColor(AppSettings.loginbackgroundhighlightcolour));
                                                      }
                                                      e.setBackground(drawable);
                                                      e.setSelection(0,0);
                                                  }
                                                  else {
                                                      GradientDrawable drawable = (GradientDrawable) view.getResources().getDrawable(R.drawable.edittext_view_display, null);
                                                      if (AppSettings.PREMIUM) {
                                                          if (AppSettings.loginbackgroundcolour != null)
                                                              drawable.setColor(Color.parseColor(AppSettings.loginbackgroundcolour));
                                                      }
                                                      e.setBackground(drawable);
                                                  }
                                              }
                                          }
                    );
                    // Handles D-pad movement by hand. Each ACTION_DOWN of a listed key is consumed
                    // so that the default focus search never runs, and the move happens on
                    // ACTION_UP. Right goes to the password field, Down and Up follow the ids
                    // chained to neighbouring rows, Up from the top row goes to the logon button,
                    // and Back opens the exit dialog. For Left, only ACTION_DOWN is consumed, and
                    // its ACTION_UP returns false.
                    un.setOnKeyListener(new View.OnKeyListener(){
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // Events arriving while the field lacks focus are left to default
                            // handling.
                            if(!un.hasFocus()) return false;
                            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
                                    || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
                                    || event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                    return true;
                                } else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                    up.requestFocus(); // next one
                                } else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                                    // On the last row no down id is chained, so getNextFocusDownId
                                    // returns View.NO_ID, findViewById returns null, and focus
                                    // stays where it is.
                                    EditText et = findViewById(un.getNextFocusDownId());
                                    if (et != null)
                                        et.requestFocus(); // next one
                                } else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                                    EditText et = findViewById(un.getNextFocusUpId());
                                    if (et != null) {
                                        et.requestFocus(); // next one
                                    } else {
                                        logonServiced.requestFocus(); // first one from top
                                    }
                                } else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                    LogonActivity.this.exitAppDialog();
                                } else {
                                    return false;
                                }
                            } else

                                return false;
                            return true;
                        }
                    });
                    // Follows the same scheme as the user field. Right goes to the verify button,
                    // Left goes back to the user field, Up and Down follow the chained rows with
                    // the logon button as the fallback at the top, and Back opens the exit dialog.
                    up.setOnKeyListener(new View.OnKeyListener(){
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if(!up.hasFocus()) return false;
                            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
                                    || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
                                    || event.getKeyCode() ==KeyEvent.KEYCODE_BACK) {
                                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                    return true;
                                } else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                    verifyBtn.requestFocus(); // next one
                                } else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                                    un.requestFocus();
                                }
                                else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                                    EditText et=findViewById(up.getNextFocusUpId());
                                    if(et!=null) {
                                        et.requestFocus(); // next one
                                    } else
                                    {
                                        logonServiced.requestFocus(); // first one from top
                                    }
                                } else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                                    EditText et=findViewById(up.getNextFocusDownId());
                                    if(et!=null) {
                                        et.requestFocus(); // next one
                                    }
                                }
                                else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                    LogonActivity.this.exitAppDialog();
                                } else {
                                    return false;
                                }
                            } else

                                return false;
                            return true;
                        }
                    });
                    // Passes the row view, because validate builds its lookup tags from that
                    // view's generated id.
                    verifyBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            validate(childView);
                        }
                    });
                    // Returns true for every event, including keys it does not list, so the
                    // button's own key handling never runs. That is why Center calls validate
                    // here, mirroring the click listener. Left goes to the password field, Right
                    // to the checkbox, and Up and Down follow the chained verify buttons.
                    verifyBtn.setOnKeyListener(new View.OnKeyListener(){

                        @Override
                        public boolean onKey(View view, int keyCode, KeyEvent event) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                return true;
                            } else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                                up.requestFocus(); // next one
                            } else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                useAccount.requestFocus();
                            }
                            else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                                // The chaining loop sets this id to the neighbouring row's verify
                                // button, so the cast to Button matches. On the top row, nothing
                                // is found and focus goes to the logon button.
                                Button btn=findViewById(verifyBtn.getNextFocusUpId());
                                if(btn!=null) {
                                    btn.requestFocus(); // next one
                                } else
                                {
                                    logonServiced.requestFocus(); // first one from top
                                }
                            } else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                                Button btn=findViewById(verifyBtn.getNextFocusDownId());
                                if(btn!=null) {
                                    btn.requestFocus(); // next one
                                }
                            }
                            else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                                validate(childView);
                            } else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                LogonActivity.this.exitAppDialog();
                            }
                            return true;
                        }
                    });

                    // Left goes to the verify button and Right to the logon button, Up and Down
                    // follow the chained checkboxes, Center toggles, and Back opens the exit
                    // dialog. An ACTION_UP of any unlisted key returns false and reaches the
                    // checkbox's default handling.
                    cb.setOnKeyListener(new View.OnKeyListener() {

                        @Override
                        public boolean onKey(View view, int keyCode, KeyEvent event) {
                            boolean consumeEvent=false;
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                consumeEvent = true;
                            }
                            else
                            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                                verifyBtn.requestFocus(); // next one
                                consumeEvent = true;
                            } else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                logonServiced.requestFocus();
                                consumeEvent = true;
                            }
                            else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                                CheckBox ncb=findViewById(useAccount.getNextFocusUpId());
                                if(ncb!=null) {
                                    ncb.requestFocus(); // next one
                                } else
                                {
                                    logonServiced.requestFocus(); // first one from top
                                }
                                consumeEvent = true;
                            } else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                                CheckBox cb=findViewById(useAccount.getNextFocusDownId());
                                if(cb!=null) {
                                    cb.requestFocus(); // next one
                                }
                                consumeEvent = true;
                            }   else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                                // The checkbox can be toggled only for a domain whose auth is "1".
                                // The new state is stored on the Domain and then saved through a
                                // DATA_BACKUP_TABLE task. Otherwise a toast asks for verification
                                // first, and the checkbox is left unchanged.
                                if(domain.getAuth()!=null && domain.getAuth().equals("1")) {
                                    useAccount.setChecked(!useAccount.isChecked());
                                    domain.setValidate(useAccount.isChecked());
                                    saveDomains();
                                }
                                else {
                                    UiHelper.cToast("Please verify account before use.",(LogonActivity) context,context,Toast.LENGTH_SHORT);
                                }
                                consumeEvent = true;
                            }     else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                LogonActivity.this.exitAppDialog();
                                consumeEvent = true;
                            }
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                consumeEvent = true;
                            }
                            return consumeEvent;
                        }
                    });

                    // Stored credentials prefill the fields. A null or empty value leaves the
                    // field as the layout inflated it.
                    if (d.getUserName() != null && d.getUserName().length() > 0)
                        un.setText(d.getUserName());
                    if (d.getPassword() != null && d.getPassword().length() > 0)
                        up.setText(d.getPassword());

                    if(d.getAuth()!=null && d.getAuth().equals("1")) {
                        ImageView iv=null;
                        if(verifyingView==null) {
                            iv = childView.findViewById(R.id.accountVerified);
                        }
                        else
                            iv = verifyingView.findViewById(R.id.accountVerified);
                        // The tickbox drawable marks a domain whose auth is already "1" when the
                        // rows are built.
                        iv.setImageDrawable(getResources().getDrawable(R.drawable.tickbox, null));
                    }

                    // Focus styling for the checkbox comes from the shared FocusHelper handler
                    // instead of a listener built here.
                    cb.setOnFocusChangeListener(FocusHelper.CheckBoxHandler);
                    // By the time this runs, a touch or click has already flipped the checkbox.
                    // Its new state is copied to the domain and saved.
                    cb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            domain.setValidate(cb.isChecked());
                            saveDomains();
                        }
                    });

                    // Swaps the button between the highlighted and plain shapes as focus changes,
                    // tinted from the premium colours when they are set.
                    verifyBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            Button b = (Button) view;
                            if (hasFocus) {
                                GradientDrawable drawable = (GradientDrawable) view.getResources().getDrawable(R.drawable.image_view_display_highlighted, null);
                                if (AppSettings.PREMIUM) {
                                    if (AppSettings.loginbackgroundhighlightcolour != null)
                                        drawable.setColor(Color.parseColor(AppSettings.loginbackgroundhighlightcolour));
                                }
                                b.setBackground(drawable);
                            } else {
                                GradientDrawable drawable = (GradientDrawable) view.getResources().getDrawable(R.drawable.button_view_display, null);
                                if (AppSettings.PREMIUM) {
                                    if (AppSettings.loginbackgroundcolour != null)
                                        drawable.setColor(Color.parseColor(AppSettings.loginbackgroundcolour));
                                }
                                b.setBackground(drawable);
                            }
                        }
                    }
                    );
                    // Rows are appended in AppSettings.DOMAINS order, which is also the order of
                    // snippetviews and the id lists.
                    ll_domains.addView(dview);
                }
            }

            // Links row i to row i+1 in both directions for each of the four focusable widgets.
            // With three rows the loop links 0 to 1 and 1 to 2, and it skips i=2 because ni would
            // be out of range. No up link is set here for the first row and no down link for the
            // last, and the key listeners treat that as the edge.
            for (int i = 0; i < snippetviews.size(); i++) {
                int ni=i+1;
                if(ni<snippetviews.size()) {
                    View cv1 = snippetviews.get(i);
                    View cv2 = snippetviews.get(ni);
                    // Each lookup runs inside its own row view and uses the stored generated id,
                    // so it cannot pick up a widget from another row.
                    EditText et1 = cv1.findViewById(domainuserIDs.get(i));
                    EditText et2 = cv2.findViewById(domainuserIDs.get(ni));
                    EditText et3 = cv1.findViewById(domainpassIDs.get(i));
                    EditText et4 = cv2.findViewById(domainpassIDs.get(ni));
                    Button et5 = cv1.findViewById(verifybtnIDs.get(i));
                    Button et6 = cv2.findViewById(verifybtnIDs.get(ni));
                    CheckBox et7 = cv1.findViewById(usecheckboxIDs.get(i));
                    CheckBox et8 = cv2.findViewById(usecheckboxIDs.get(ni));
                    et1.setNextFocusDownId(et2.getId());
                    et2.setNextFocusUpId(et1.getId());
                    et3.setNextFocusDownId(et4.getId());
                    et4.setNextFocusUpId(et3.getId());
                    et5.setNextFocusDownId(et6.getId());
                    et6.setNextFocusUpId(et5.getId());
                    et7.setNextFocusDownId(et8.getId());
                    et8.setNextFocusUpId(et7.getId());
                }
            }
            Button logon=findViewById(R.id.logon_logon);

            // Down or Left moves focus to the first row's checkbox, Center opens
            // CategoriesActivity under the same rule as the click listener, and Back opens the
            // exit dialog. Every ACTION_DOWN is consumed, so the default focus search never moves
            // off the button.
            logon.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    boolean consumeEvent=false;
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        consumeEvent = true;
                    }
                    if ((event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) || (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT)) {
                        // no domain rows means there is nothing to move the focus to
                        if(!snippetviews.isEmpty()) {
                            CheckBox cb=snippetviews.get(0).findViewById(usecheckboxIDs.get(0));
                            if(cb!=null) {
                                cb.requestFocus(); // next one
                            }
                        }
                        consumeEvent = true;
                    }
                    else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                        boolean isvalidated=false;
                        // Needs at least one domain with auth "1" whose use flag is also set.
                        for(Domain domain: AppSettings.DOMAINS)
                        {
                            if(domain.getAuth()!=null && domain.getAuth().equals("1") && domain.isValidate())
                            {
                                isvalidated=true;
                                break;
                            }
                        }
                        if(isvalidated) {
                            Intent intent = new Intent(LogonActivity.this.context, CategoriesActivity.class);
                            LogonActivity.this.context.startActivity(intent);
                        }
                        else
                            UiHelper.cToast("Please verify at least 1 domain and select it for use.",(LogonActivity) context,context,Toast.LENGTH_SHORT);
                        consumeEvent = true;
                    } else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        LogonActivity.this.exitAppDialog();
                        consumeEvent = true;
                    }
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        consumeEvent = true;
                    }
                    return consumeEvent;
                }
            });

            // Starts with focus on the logon button, giving D-pad input a known starting point.
            logon.requestFocus();
        }
        else
        if(resultSize==1)
        {
            // The single list element is not read. Success is judged from verifyingDomain's auth
            // value once the DATA_USER task has finished.
            if(verifyingDomain.getAuth()!=null && verifyingDomain.getAuth().equals("1")) {
                ImageView iv=verifyingView.findViewById(R.id.accountVerified);
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.tickbox,null));
                    // Domains are saved only after a successful check. Credentials typed for a
                    // failed check stay on the Domain in memory only.
                    saveDomains();
                    UiHelper.cToast("Account verified.",LogonActivity.this,context,Toast.LENGTH_SHORT);
            }
            else
                UiHelper.cToast("Account failed to validate.",LogonActivity.this,context,Toast.LENGTH_SHORT);
            // Clearing both fields lets validate start the next check.
            verifyingView=null;
            verifyingDomain=null;
        }
    }

    /**
     * Writes a task's progress text into the view tagged progressBarText under the root layout.
     */
    @Override
    public void updateStatus(String s) {
        ConstraintLayout rootlayout=findViewById(R.id.rootactivity);
        TextView tv=rootlayout.findViewWithTag("progressBarText");
        tv.setText(s);
    }
}
