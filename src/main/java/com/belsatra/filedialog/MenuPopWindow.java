/*
 * Shows a fixed-size popup menu below or above an anchor view, with a list whose rows are switched
 * between a main set and a settings set. Sizes are given in dp and turned into pixels once, in the
 * constructor; show then keeps the popup inside the screen and plays an enter animation. Two
 * header icons swap the adapter's data and its parentID, which the adapter uses to decide what a
 * row tap does. dismiss is overridden so the exit animation finishes before the window closes.
 */
package com.belsatra.filedialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class MenuPopWindow extends PopupWindow{

    private Context mContext;
    private View mContentView;
    private float mDensity;
    /**
     * Both values are in pixels, already multiplied by the screen density.
     */
    private float mWidth,mHeight;
    MenuPoplistAdapter adapter;
    public FileItemClickListener fileItemClickListener;
    public FileManager fileManager;
    public MenuPopWindow(Context context, float dp_width, float dp_height, FileItemClickListener fileItemClickListener, FileManager fileManager){
        super(context);
        mContext = context;
        mDensity = context.getResources().getDisplayMetrics().density;
        // For example, 160 dp at density 3.0 gives 480 px.
        mWidth = dp_width * mDensity;
        mHeight = dp_height * mDensity;
        this.fileItemClickListener = fileItemClickListener;
        this.fileManager = fileManager;
        initView();
    }

    private void initView(){
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContentView = inflater.inflate(R.layout.popup_menu_layout,null);
        setContentView(mContentView);
        setWidth((int) mWidth);
        setHeight((int) mHeight);
        setTouchable(true);
        setOutsideTouchable(true);
        // Setting a background drawable along with outside touchable lets touches outside the
        // popup reach it and close it.
        setBackgroundDrawable(new BitmapDrawable());
        ImageView icon1 = mContentView.findViewById(R.id.icon1);
        ImageView icon2 = mContentView.findViewById(R.id.icon2);
        ListView listView = mContentView.findViewById(R.id.menupoplist);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        final List<MyItem> items = new ArrayList<>();
        items.add(new MyItem(R.drawable.menubook, "知识库"));
        items.add(new MyItem(R.drawable.menufile, "复制"));
        items.add(new MyItem(R.drawable.menufile, "剪切"));
        items.add(new MyItem(R.drawable.menubook, "粘贴"));
        items.add(new MyItem(R.drawable.menunewname, "删除"));
        items.add(new MyItem(R.drawable.menunewname, "新建文件夹"));
        items.add(new MyItem(R.drawable.menunewname, "重命名"));
        adapter = new MenuPoplistAdapter(mContext, items, fileItemClickListener, fileManager);
        // parentID 1 marks the main menu; the adapter interprets row positions differently for 2.
        adapter.parentID = 1;
        listView.setAdapter(adapter);

        icon1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same main list object is reused, so switching back shows the original rows
                // without rebuilding them.
                adapter.parentID = 1;
                adapter.updateData(items);
                adapter.notifyDataSetChanged();
            }
        });
        icon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The settings list is rebuilt on every tap; the adapter maps its three positions
                // to actions while parentID is 2.
                List<MyItem> settingsItems = new ArrayList<>();
                settingsItems.add(new MyItem(R.drawable.menubook, "摘要设置"));
                settingsItems.add(new MyItem(R.drawable.menubook, "价格设置"));
                settingsItems.add(new MyItem(R.drawable.menubook, "上传文档"));
                adapter.parentID = 2;
                adapter.updateData(settingsItems);
                adapter.notifyDataSetChanged();
            }
        });

        mContentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int[] location = new int[2];
                    mContentView.getLocationOnScreen(location);
                    int touchX = (int) event.getRawX() - location[0];
                    int touchY = (int) event.getRawY() - location[1];
                    // Raw screen coordinates are made relative to the content view; anything
                    // outside its width and height counts as an outside tap.
                    if (touchX < 0 || touchX >= mContentView.getWidth() || touchY < 0 || touchY >= mContentView.getHeight()) {
                        dismiss(); // 点击外部区域，关闭PopupWindow
                        return true;
                    }
                }
                return false;
            }
        });
    }
    /**
     * The real window close is deferred until the exit animation ends, so anything expecting the
     * popup gone right after this call will still see it showing.
     */
    @Override
    public void dismiss() {
        // 加载退出动画
        Animation exitAnimation = AnimationUtils.loadAnimation(mContext, R.anim.popup_exit);
        mContentView.startAnimation(exitAnimation);

        // 动画结束后关闭窗口
        exitAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Calls PopupWindow's own dismiss directly, since calling this override again
                // would only restart the animation.
                MenuPopWindow.super.dismiss();// 调用PopupWindow的dismiss()方法
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }

    /**
     * Placement is in screen coordinates: the popup's top edge starts at the anchor's bottom edge.
     */
    public void show(View anchorView) throws NoSuchAlgorithmException {

        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1] + anchorView.getHeight();
        DisplayMetrics outMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(outMetrics);
        int screenWidth = outMetrics.widthPixels;
        int screenHeight = outMetrics.heightPixels;

        // 确保PopupWindow不超出屏幕
        int adjustedX = x - (int)(mWidth / 2) + (anchorView.getWidth() / 2); // 默认居中显示
        int adjustedY = y;

        // 调整X坐标，确保PopupWindow不超出屏幕左右边界
        if (adjustedX < 0) {
            adjustedX = 0;
        } else if (adjustedX > screenWidth - mWidth) {
            adjustedX = (int) (screenWidth - mWidth);
        }

        // 调整Y坐标，确保PopupWindow不超出屏幕底部
        if ((int) mHeight + adjustedY > screenHeight) {
            adjustedY = (int) (location[1] - mHeight); // 在锚点上方显示
        }
        // 加载进入动画
        Animation enterAnimation = AnimationUtils.loadAnimation(mContext, R.anim.popup_enter);
        mContentView.startAnimation(enterAnimation);
        // The adapter's constructor does not keep the listener, so it is handed over here before
        // every show; row taps depend on it.
        adapter.fileItemClickListener = fileItemClickListener;
        showAtLocation(anchorView, Gravity.NO_GRAVITY, adjustedX, adjustedY);
    }
}
