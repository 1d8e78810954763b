/*
 * Hosts the home screen, a view pager with three fragments at positions 0, 1 and 2, and a bottom
 * row of icon-and-text buttons that both switch pages and are recolored whenever a page is
 * selected. Back presses first return to the middle page and then pass a two-press check before
 * the activity finishes or the process is killed. Status and line events reach the fragments
 * through handleMessage. A local broadcast receiver marks new chat messages as unread and shows
 * the red dot on the third tab. An app-wide exit flag or an isExit extra, checked in onCreate,
 * initTestButtons and onNewIntent, finishes the activity instead of running it normally.
 */
package com.drarobex.main.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.abglvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.LchaService;
import com.drarobex.main.LoopApplication;
import com.drarobex.main.View.UIViewPager;
import com.drarobex.main.adapter.TabFragmentPagerAdapter;
import com.drarobex.main.fragment.BaseFragment;
import com.drarobex.main.fragment.CircleFragment;
import com.drarobex.main.fragment.MainFragment;
import com.drarobex.main.fragment.MyFragment;
import com.meiqia.core.MQMessageManager;
import com.meiqia.core.bean.MQMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;

import unnamed.AppHelper;
import unnamed.UserSession;

public class MainActivity extends BaseActivity {
    public UIViewPager viewPager;
    public BaseFragment circleFragment;
    public MainFragment mainFragment;
    public ImageView myRedDot;
    public BaseFragment myFragment;
    public BaseFragment currentFragment;
    public ImageView myButtonIcon;
    public TextView myButtonText;
    public ImageView mainButtonIcon;
    public ImageView loopButtonIcon;
    public TextView mainButtonText;
    public TextView loopButtonText;
    public View.OnClickListener tabClickListener;
    public int defaultTab = 1;

    /**
     * Pager pages in tab order, filled once in onCreate; an index here equals a pager position, so
     * onBackPressed reads the visible fragment with getCurrentItem().
     */
    public ArrayList fragments = new ArrayList();
    public MessageReceiver messageReceiver = new MessageReceiver();
    /**
     * Posted one second after the first counted back press; when it runs the count returns to
     * zero, so a later press shows the hint again instead of exiting.
     */
    public Runnable resetExitCountTask = new Runnable() {
        @Override
        public void run() {
            exitPressCount = 0;
        }
    };
    /**
     * Back presses counted by confirmExit: 1 means the hint is showing, 2 or more lets the exit go
     * ahead; reset by resetExitCountTask and onPause.
     */
    public int exitPressCount;

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public boolean shouldAutoFinish() {
        return false;
    }

    @Override
    public void onStatusChanged() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 102 with RESULT_OK starts LchaService with ACTION_START; request 101 with result
        // code 1 (the value of RESULT_FIRST_USER) reloads the line list if the main fragment
        // exists.
        if (requestCode == 102 && resultCode == RESULT_OK) {
            startService(new Intent(MainActivity.this, LchaService.class).setAction(LchaService.ACTION_START));
        } else if (requestCode == 101 && resultCode == 1) {
            if (mainFragment != null) {
                mainFragment.refreshLines();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An installed back interceptor gets the first claim; the tab and exit logic runs only
        // when there is none or it declines the press.
        if (getBackInterceptor() == null || !getBackInterceptor().interceptBackPressed()) {
            // While the visible fragment reports a refresh in progress, the press is swallowed and
            // nothing else happens.
            if (fragments.size() > 0 && viewPager != null && ((BaseFragment) fragments.get(viewPager.getCurrentItem())).isRefreshing()) {
                return;
            }
            // From page 0 or 2, back returns to the middle page; only on page 1 does a press count
            // toward exiting.
            if (viewPager.getCurrentItem() != 1) {
                viewPager.setCurrentItem(1);
            } else if (!confirmExit()) {
                // With keep-alive off, the activity finishes and the process kill is posted 100 ms
                // later, after finish() has returned; with keep-alive on, the default back
                // handling runs and the process stays.
                if (!AppHelper.isKeepAliveEnabled()) {
                    finish();

                    getMainHandler().postDelayed(() -> MainActivity.exitProcess(), 100);

                } else {

                    super.onBackPressed();
                }


            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When an exit has been requested app-wide, no UI is built: the activity finishes and the
        // process is killed 100 ms later through the application's handler, and the early return
        // skips all setup below.
        if (AppHelper.exitRequested) {

            finish();

            LoopApplication.getInstance().getMainHandler().postDelayed(() -> exitProcessOnCreate(), 100);
            return;

        }


        setContentView(R.layout.main_activity_layout);
        initFragments();
        initViews();
        viewPager = findViewById(R.id.main_activity_view_pager);
        // This order fixes pager positions 0, 1 and 2, which onTabClick, onPageSelected,
        // onBackPressed and the show methods all rely on.
        fragments.add(circleFragment);
        fragments.add(mainFragment);
        fragments.add(myFragment);
        TabFragmentPagerAdapter adapter = new TabFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        // A limit of 3 with three pages keeps every fragment alive as the pager moves, so
        // handleMessage can still reach their views when they are not visible.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setCurrentItem(1);
        // The page listener is only added below, so selecting page 1 above fires nothing and the
        // initial tab colors are set by hand here.
        mainButtonIcon.setImageResource(R.drawable.main_tab_checked_icon);
        mainButtonText.setTextColor(AppHelper.getColor(R.color.main_high));

        myButtonIcon.setImageResource(R.drawable.my_tab_icon);
        myButtonText.setTextColor(AppHelper.getColor(R.color.drarobex_grep));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each case marks one tab as checked (checked icon plus main_high color) and
                // resets the other two to their plain icon and grey text.
                switch (position) {
                    case 0:
                        loopButtonIcon.setImageResource(R.drawable.circle_tab_checked_icon);
                        loopButtonText.setTextColor(AppHelper.getColor(R.color.main_high));

                        mainButtonIcon.setImageResource(R.drawable.main_tab_icon);
                        mainButtonText.setTextColor(AppHelper.getColor(R.color.drarobex_grep));

                        myButtonIcon.setImageResource(R.drawable.my_tab_icon);
                        myButtonText.setTextColor(AppHelper.getColor(R.color.drarobex_grep));


                        break;
                    case 1:
                        loopButtonIcon.setImageResource(R.drawable.circle_tab_icon);
                        loopButtonText.setTextColor(AppHelper.getColor(R.color.drarobex_grep));

                        mainButtonIcon.setImageResource(R.drawable.main_tab_checked_icon);
                        mainButtonText.setTextColor(AppHelper.getColor(R.color.main_high));

                        myButtonIcon.setImageResource(R.drawable.my_tab_icon);
                        myButtonText.setTextColor(AppHelper.getColor(R.color.drarobex_grep));
                        break;
                    case 2:
                        loopButtonIcon.setImageResource(R.drawable.circle_tab_icon);
                        loopButtonText.setTextColor(AppHelper.getColor(R.color.drarobex_grep));

                        mainButtonIcon.setImageResource(R.drawable.main_tab_icon);
                        mainButtonText.setTextColor(AppHelper.getColor(R.color.drarobex_grep));

                        myButtonIcon.setImageResource(R.drawable.my_tab_selected_icon);
                        myButtonText.setTextColor(AppHelper.getColor(R.color.main_high));

                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        Intent intent = getIntent();

        // An isExit extra finishes the activity and posts AppHelper.exitApp to run on a later
        // main-loop turn; setup below still continues in the meantime.
        if (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("isExit")) {
            finish();

            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    AppHelper.exitApp();
                }
            });

        }


        // These are chat SDK broadcast actions; MessageReceiver acts only on
        // new_msg_received_action, and the rest are received and ignored. The receiver is
        // unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("agent_inputting_action");
        intentFilter.addAction("new_msg_received_action");
        intentFilter.addAction("agent_send_card");
        intentFilter.addAction("agent_change_action");
        intentFilter.addAction("invite_evaluation");
        intentFilter.addAction("action_agent_status_update_event");
        intentFilter.addAction("action_black_add");
        intentFilter.addAction("action_black_del");
        intentFilter.addAction("action_queueing_remove");
        intentFilter.addAction("action_queueing_init_conv");
        intentFilter.addAction("end_conv_agent");
        intentFilter.addAction("end_conv_timeout");
        intentFilter.addAction("socket_open");
        intentFilter.addAction("socket_reconnect");
        intentFilter.addAction("withdraw_msg");
        intentFilter.addAction("no_agent_action");
        intentFilter.addAction("queueing_state");
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, intentFilter);

        this.initTestButtons();
    }

    /**
     * New fragments are created on each onCreate; they must exist before onCreate adds them to the
     * list.
     */
    public final void initFragments() {
        circleFragment = new CircleFragment();
        mainFragment = new MainFragment();
        myFragment = new MyFragment();
    }

    /**
     * Wires two diagnostic buttons, one timing an HTTPS fetch and one timing a DNS lookup, then
     * repeats the isExit check guarded by isFinishing().
     */
    public final void initTestButtons() {
        Button testHttpButton = findViewById(R.id.testhttp);
        testHttpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Android rejects network calls on the main thread, so the fetch runs on a new
                // thread for each click.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        testGoogleConnection();
                    }
                }).start();
            }
        });

        Button testDns = findViewById(R.id.testdns);
        testDns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testDns();
            }
        });

        Intent intent = getIntent();

        // onCreate has already finished for the same extra, so the exit is not run twice.
        if (!isFinishing() && intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("isExit")) {
            finish();

            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    AppHelper.exitApp();
                }
            });

        }
    }

    /**
     * Resolves one fixed host on a new thread and prints every returned address; any lookup
     * failure only prints its stack trace.
     */
    public void testDns() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long startMs = System.currentTimeMillis();

                    InetAddress[] allByName = InetAddress.getAllByName("www.tiktok.com");

                    for (InetAddress a : allByName) {
                        printHostInfo("www.tiktok.com", a);
                    }

                    long endMs = System.currentTimeMillis();
                    // The logged time covers both the lookup and the printing loop.
                    Log.i("测试", String.format("dns cost %d", endMs - startMs));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }).start();


    }

    /**
     * Switches pages without animation; setCurrentItem still calls onPageSelected when the page
     * changes, which recolors the tab bar. Ids other than the three groups are ignored.
     */
    public final void onTabClick(View v) {
        switch (v.getId()) {
            case R.id.loop_button_group:
                viewPager.setCurrentItem(0, false);
                break;
            case R.id.main_button_group:
                viewPager.setCurrentItem(1, false);
                break;
            case R.id.my_button_group:
                viewPager.setCurrentItem(2, false);
                break;
            default:
        }
    }

    /**
     * Must run before onCreate touches the tab views; it ends with updateRedDot, which needs
     * myRedDot already looked up.
     */
    private void initViews() {
        myButtonIcon = findViewById(R.id.my_button);
        myButtonText = findViewById(R.id.my_button_text);
        mainButtonIcon = findViewById(R.id.main_button);
        mainButtonText = findViewById(R.id.main_button_text);
        loopButtonIcon = findViewById(R.id.loop_button);
        loopButtonText = findViewById(R.id.loop_button_text);

        myRedDot = findViewById(R.id.my_button_red);

        // One listener is shared by the three group views and routes by view id in onTabClick.
        tabClickListener = (v) -> {

            onTabClick(v);

        };

        findViewById(R.id.main_button_group).setOnClickListener(tabClickListener);
        findViewById(R.id.my_button_group).setOnClickListener(tabClickListener);
        findViewById(R.id.loop_button_group).setOnClickListener(tabClickListener);

        this.updateRedDot();
    }

    /**
     * Lets other code jump to page 0 without animation; showMainTab does the same for page 1.
     */
    public void showLoopTab() {
        viewPager.setCurrentItem(0, false);
    }

    public void showMainTab() {
        viewPager.setCurrentItem(1, false);
    }

    // The first back press shows a hint; a second one within a second lets the app exit.
    public final boolean confirmExit() {


        // Example: the first press sets the count to 1, shows the toast, schedules the reset and
        // returns true, which swallows the press; a second press within 1000 ms makes it 2,
        // cancels the reset and returns false, so onBackPressed goes on to exit.
        exitPressCount = exitPressCount + 1;

        if (exitPressCount == 1) {
            Toast.makeText(MainActivity.this, AppHelper.getString(R.string.app_exist), Toast.LENGTH_SHORT).show();
            getMainHandler().postDelayed(resetExitCountTask, 1000);
            return true;
        } else {
            getMainHandler().removeCallbacks(resetExitCountTask);
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    /**
     * Kills the current process outright, so no further lifecycle callbacks run; the two helpers
     * below do the same and differ only in their caller.
     */
    public static void exitProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private static void exitProcessOnCreate() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void exitProcessOnNewIntent() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Same exit-flag check as onCreate, for when the running activity is brought forward with
        // a new intent.
        if (AppHelper.exitRequested) {
            finish();
            LoopApplication.getInstance().getMainHandler().postDelayed(() -> exitProcessOnNewIntent(), 100);
            return;
        }

        // From now on getIntent returns this intent, which the isExit check below and later
        // getIntent calls read.
        setIntent(intent);

        if (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("isExit")) {
            finish();

            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    AppHelper.exitApp();
                }
            });

        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Drops the pending reset and starts the count over, so a back press after returning
        // shows the hint again.
        getMainHandler().removeCallbacks(resetExitCountTask);
        exitPressCount = 0;
    }

    public static void printHostInfo(String name, InetAddress a) {
        System.out.println("--------------------------");
        System.out.println("Which Host:" + name);
        System.out.println("Canonical Host Name:" + a.getCanonicalHostName());
        System.out.println("Host Name:" + a.getHostName());
        System.out.println("Host Address:" + a.getHostAddress());
    }

    @Override
    public boolean handleMessage(Message message) {
        // EVENT_STATUS_CHANGED and 1001 are fully handled here and return true, while 1007 and
        // unknown codes fall through to the current fragment and then to the base class.
        int what = message.what;
        switch (what) {
            case EVENT_STATUS_CHANGED:
                // getView() is null before a fragment's view is created or after it is destroyed,
                // so the refresh calls are skipped then.
                if (myFragment != null && myFragment.getView() != null) {
                    ((MyFragment) myFragment).refreshUserInfo();
                    ((MyFragment) myFragment).refreshServiceInfo();
                    ((MyFragment) myFragment).refreshMessageBadge();
                }
                if (mainFragment != null && mainFragment.getView() != null) {
                    mainFragment.refreshUserData();
                    mainFragment.updateConnectState();
                }
                this.updateRedDot();
                return true;
            case 1001: {
                if (mainFragment != null && mainFragment.getView() != null) {
                    mainFragment.refreshLines();
                    mainFragment.updateConnectState();
                }

                return true;
            }
            case 1007:
                if (mainFragment != null && mainFragment.getView() != null) {
                    mainFragment.refreshLines();
                }
                break;
            default:
                break;
        }

        // The current fragment, when set, gets a chance to consume the message before the base
        // class does.
        if (currentFragment != null && currentFragment.handleMessage(message)) {
            return true;
        }

        return super.handleMessage(message);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateRedDot();

        // The session is checked again on each resume, and only while logged in.
        if (AppHelper.loggedIn) {
            UserSession.getInstance().verifySession();
        }
    }


    /**
     * Shows the dot on the third tab while AppHelper reports unread messages and hides it
     * otherwise; called from initViews, onResume, status changes and the receiver.
     */
    public void updateRedDot() {
        if (AppHelper.hasUnreadMessage()) {
            myRedDot.setVisibility(View.VISIBLE);
        } else {
            myRedDot.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches a fixed HTTPS page with 30-second connect and read timeouts, prints each line and
     * logs the total milliseconds; it blocks, so it must be called off the main thread. Any
     * failure only prints its stack trace.
     */
    public static void testGoogleConnection() {
        try {
            long msStart = System.currentTimeMillis();
            URL url = new URL("https://www.google.com");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Connection: close asks the server not to keep the socket open for reuse.
            connection.setRequestProperty("Connection", "close");
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String line;
            while ((line = br.readLine()) != null) {
                System.out.println(line);
            }

            connection.disconnect();
            br.close();
            long msEnd = System.currentTimeMillis();
            Log.i("测试", String.format("http cost %d", msEnd - msStart));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * An inner class so it can reach the activity's red dot and fragments; it receives the actions
     * registered in onCreate.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("new_msg_received_action".equals(action)) {
                // Looks up the message by its msgId extra through the SDK's message manager, so
                // the toast can show its content.
                String msgId = intent.getStringExtra("msgId");
                MQMessage message = MQMessageManager.getInstance(context).getMQMessage(msgId);

                // The flag is set just before it is read, so this path always shows the dot.
                AppHelper.setUnreadMessage(true);
                if (AppHelper.hasUnreadMessage()) {
                    myRedDot.setVisibility(View.VISIBLE);
                } else {
                    myRedDot.setVisibility(View.GONE);
                }

                if (myFragment != null) {
                    ((MyFragment) myFragment).refreshMessageBadge();
                }
                // The reply toast is posted through AppHelper.runOnUiThread rather than shown
                // directly.
                AppHelper.runOnUiThread(() -> showCustomReply(message));
            }
        }

        public final void showCustomReply(MQMessage message) {
            Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.custom_reply) + message.getContent(), Toast.LENGTH_SHORT).show();
        }
    }
}
