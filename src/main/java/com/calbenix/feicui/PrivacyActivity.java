/*
 * Builds the privacy consent screen entirely in code: a bordered panel with a title, a subtitle, a
 * scrolling HTML body with tappable policy links, and two buttons. onCreate first asks FeicuiApp
 * whether consent was already given and, if so, forwards to MainActivity without building
 * anything. Agreeing stores the flag and then calls initSdks() before opening MainActivity in a
 * cleared task, while refusing or pressing back closes the task and ends the process. The decided
 * flag makes the first choice final, so rapid taps can neither run both paths nor call initSdks
 * twice. The window is kept full-screen and immersive, reapplied each time it regains focus.
 */
package com.calbenix.feicui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 隐私政策全屏页。
 *
 *  - 用户点「同意并继续」：持久化同意标记 → 初始化第三方 SDK → 进入主界面。
 *  - 点「拒绝并退出」或返回键：退出 App。
 *
 * 已同意则直接跳过本页。
 */
public class PrivacyActivity extends Activity {

    // 视觉配色
    private static final int C_BG              = 0xFF0C1411;
    /**
     * All colours are ARGB with full alpha; C_PANEL and C_PANEL2 double as the refuse button's
     * gradient, and C_BORDER serves as the panel stroke, the agree button's stroke and the link
     * colour.
     */
    private static final int C_PANEL           = 0xFF18241F;
    private static final int C_PANEL2          = 0xFF1D2B24;
    private static final int C_TITLE           = 0xFF2E9D6D;
    private static final int C_GOLD            = 0xFFC9A24B;
    private static final int C_TEXT            = 0xFFE6E3D5;
    private static final int C_BORDER          = 0xFFE3C06B;
    private static final int C_DIM             = 0xFF8FA096;
    private static final int C_BTN_PRIMARY_TOP = 0xFF2E9D6D;
    private static final int C_BTN_PRIMARY_BOT = 0xFF1E7A52;
    private static final int C_BTN_PRIMARY_FG = 0xFFF6EFDC;
    private static final int C_BTN_NORMAL_FG  = 0xFFE6E3D5;

    // 在线版隐私政策
    private static final String POLICY_URL = "https://docs.qq.com/doc/EXAMPLE_POLICY_ID";

    /**
     * Never reset, because both paths finish the Activity.
     */
    private boolean decided = false; // 防连点

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast fails unless the application class is FeicuiApp.
        FeicuiApp app = (FeicuiApp) getApplication();
        // 已同意过 → 直接进主界面
        if (app.privacyAgreed()) {
            Intent i = new Intent(this, MainActivity.class);
            // CLEAR_TASK together with NEW_TASK empties the task, so Back in MainActivity cannot
            // return to this page.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            // Returning here skips all view setup for a page that is already leaving.
            finish();
            return;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // ===== 背景 =====
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(C_BG);

        // 面板：标题 / 正文 / 按钮
        LinearLayout sheet = new LinearLayout(this);
        sheet.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable sheetBg = new GradientDrawable();
        sheetBg.setColor(C_PANEL);
        sheetBg.setCornerRadius(dp(14));
        sheetBg.setStroke(dp(2), C_BORDER);
        sheet.setBackground(sheetBg);
        sheet.setPadding(dp(26), dp(22), dp(26), dp(18));
        // MATCH_PARENT in both directions with these margins makes the panel fill the screen minus
        // 24/20/24/16 dp.
        FrameLayout.LayoutParams sheetLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        sheetLp.setMargins(dp(24), dp(20), dp(24), dp(16));
        root.addView(sheet, sheetLp);

        // 标题（20sp，居中）
        TextView title = new TextView(this);
        title.setText("隐私政策提示");
        title.setTextColor(C_TITLE);
        title.setTextSize(20);
        title.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLp.bottomMargin = dp(6);
        sheet.addView(title, titleLp);

        // 副标题（gold，12sp）
        TextView sub = new TextView(this);
        sub.setText("3D翡翠赌石模拟器");
        sub.setTextColor(C_GOLD);
        sub.setTextSize(12);
        sub.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        subLp.bottomMargin = dp(12);
        sheet.addView(sub, subLp);

        // 正文（可滚动，含可点击的政策链接）
        TextView body = new TextView(this);
        body.setText(buildPolicyText());
        body.setTextColor(C_TEXT);
        body.setTextSize(13);
        // Line height is the font spacing times 1.2 plus an extra 4 dp.
        body.setLineSpacing(dp(4), 1.2f);
        body.setLinkTextColor(C_BORDER);
        // LinkMovementMethod makes the <a> spans respond to taps and open their URL.
        body.setMovementMethod(LinkMovementMethod.getInstance());
        ScrollView scroll = new ScrollView(this);
        // fillViewport stretches a short body to the full height of the scroll area.
        scroll.setFillViewport(true);
        scroll.addView(body, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 gives the scroll area all the height left between the header
        // and the buttons, so the buttons stay visible however long the text is.
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        sheet.addView(scroll, scrollLp);

        // 按钮；横向 2 列
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        Button btnRefuse = mkButton("拒绝并退出",
                C_PANEL, C_PANEL2, C_GOLD, C_BTN_NORMAL_FG);
        Button btnAgree = mkButton("同意并继续",
                C_BTN_PRIMARY_TOP, C_BTN_PRIMARY_BOT, C_BORDER, C_BTN_PRIMARY_FG);
        btnAgree.setOnClickListener(v -> onAgree());
        btnRefuse.setOnClickListener(v -> onRefuse());
        // Zero width with weight 1 splits the row into equal halves, and the two 8 dp margins
        // leave a 16 dp gap; agree is added first, so it sits on the left.
        LinearLayout.LayoutParams agreeLp = new LinearLayout.LayoutParams(0, dp(48), 1f);
        agreeLp.rightMargin = dp(8);
        row.addView(btnAgree, agreeLp);
        LinearLayout.LayoutParams refuseLp = new LinearLayout.LayoutParams(0, dp(48), 1f);
        refuseLp.leftMargin = dp(8);
        row.addView(btnRefuse, refuseLp);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = dp(14);
        sheet.addView(row, rowLp);

        setContentView(root);
        // Called after setContentView, so the decor view that the insets controller works on
        // exists.
        applyImmersive();
    }

    private void onAgree() {
        if (decided) return;
        decided = true;
        FeicuiApp app = (FeicuiApp) getApplication();
        // Stored before initSdks(), so the next launch skips this page even if SDK setup fails.
        app.setPrivacyAgreed(true);
        app.initSdks(); // 同意后才初始化第三方 SDK
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    private void onRefuse() {
        if (decided) return;
        decided = true;
        // finishAffinity closes every activity in this task before System.exit ends the process.
        finishAffinity();
        System.exit(0);
    }

    /**
     * Back goes through onRefuse, so it also respects the decided guard.
     */
    @Override
    public void onBackPressed() {
        // 返回键视同拒绝
        onRefuse();
    }

    // ============ 工具 ============

    private Spanned buildPolicyText() {
        // <br><br> separates the paragraphs, and both links point to the same POLICY_URL.
        String html = "欢迎使用本游戏，在使用本游戏前，请您充分阅读并理解 "
                + "<a href=\"" + POLICY_URL + "\">《隐私政策》</a> 各条；<br><br>"
                + "1.保护用户隐私是本游戏的一项基本政策，本游戏不会泄露您的个人信息。<br><br>"
                + "2.本游戏主要获取的权限以及对应的用途如下："
                + "第三方SDK：TopOn SDK、腾讯优量汇 SDK、穿山甲 SDK；"
                + "用途：提供广告服务；"
                + "收集的信息：允许程序写入外部存储；允许程序读取外部存储；"
                + "设备标识信息（例如硬件型号、操作系统版本、设备设置、设备传感器信息、"
                + "IMEI、MAC地址、AndroidID、必要的软件列表）。<br><br>"
                + "3.您可以阅读完整版的隐私保护政策了解我们申请使用相关权限的情况，"
                + "以及对您个人隐私的保护措施。"
                + "点击 <a href=\"" + POLICY_URL + "\">《隐私政策》</a> 查看完整隐私保护政策。";
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    private Button mkButton(String text, int gradTop, int gradBot, int strokeColor, int fg) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextColor(fg);
        b.setTextSize(15);
        b.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        // Without setAllCaps(false), the Button default could upper-case the label.
        b.setAllCaps(false);
        // A two-colour top-to-bottom gradient with 12 dp corners and a 1 dp stroke in strokeColor.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{gradTop, gradBot});
        g.setCornerRadius(dp(12));
        g.setStroke(dp(1), strokeColor);
        b.setBackground(g);
        return b;
    }

    private void applyImmersive() {
        // Android 11 and later hide the bars through WindowInsetsController; older versions use
        // the system UI visibility flags below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                // A swipe shows the bars temporarily, after which they hide again by themselves.
                c.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // The LAYOUT_ flags lay content out as if the bars were hidden, so the layout does not
            // jump when they appear or disappear.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode can be lost while another window holds focus, so it is reapplied whenever
        // focus returns.
        if (hasFocus) applyImmersive();
    }

    private int dp(float v) {
        // For example, with density 2.75, dp(14) gives round(38.5) = 39 pixels.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
