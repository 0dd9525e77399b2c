/*
 * Runs a header bar with a back button or an avatar, an expand button that opens a side-menu
 * popup, a centre area for a tab view and an optional sub-view area. initLayout inflates the
 * header and builds the side menu once, and every later opening reuses that popup. Back, expand
 * and a confirmed logout are reported through the optional MenuHeaderListener, while the profile
 * item starts ProfileActivity directly. The expand button's activated state mirrors whether the
 * side menu is open.
 */
package hk.com.calnoto.ebmobile.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import hk.com.calnoto.ebmobile.R;
import hk.com.calnoto.ebmobile.screen.HomeActivity;
import hk.com.calnoto.ebmobile.screen.ProfileActivity;
import hk.com.calnoto.ebmobile.utils.MiscUtils;

public class MenuHeader extends RelativeLayout {

    /**
     * Callbacks for the back button, the expand button and a logout confirmed in the sign-out
     * popup.
     */
    public interface MenuHeaderListener {
        void onMenuHeaderBackButtonClicked();
        void onMenuHeaderExpandButtonClicked();
        void onRequestLogout();
    }

    private Context mContext;
    private MenuHeaderListener mListener;

    private ImageView mAvatar;
    private Button mButtonBack;
    private View mButtonExpand;
    private FrameLayout mSubView;

    /**
     * Centre container whose content setTabView replaces.
     */
    public ViewGroup mViewTab;
    /**
     * Side-menu popup, created once in initLayout and shown again on each expand tap.
     */
    private PopupWindow mSideMenu;

    public MenuHeader(Context context) {
        super(context);

        mContext = context;
        initLayout();
    }

    public MenuHeader(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        initLayout();
    }

    public MenuHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mContext = context;
        initLayout();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MenuHeader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        mContext = context;
        initLayout();
    }

    private void initLayout() {
        LayoutInflater.from(mContext).inflate(R.layout.menu_header, this, true);

        mButtonBack = (Button) findViewById(R.id.button_menu_back);
        mButtonExpand = findViewById(R.id.button_menu_expand);
        mAvatar = (ImageView) findViewById(R.id.menu_avatar);

        mButtonBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackButtonClicked();
            }
        });

        mButtonExpand.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onExpandButtonClicked();
            }
        });

        // Inflated with no parent, so the menu content belongs to the popup rather than to the
        // header.
        final View sideMenuView = LayoutInflater.from(mContext).inflate(R.layout.side_menu, null);
        mSideMenu = new PopupWindow(sideMenuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mSideMenu.setOutsideTouchable(true);
        // Giving the popup a background, together with setOutsideTouchable, lets a tap outside the
        // menu dismiss it.
        mSideMenu.setBackgroundDrawable(new BitmapDrawable());
        // Clears the expand button's activated state whichever way the menu closes.
        mSideMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mButtonExpand.setActivated(false);
            }
        });

        sideMenuView.findViewById(R.id.side_menu_contact_us).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSideItemContactUsClicked();
            }
        });

        sideMenuView.findViewById(R.id.side_menu_faq).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSideItemFaqClicked();
            }
        });

        sideMenuView.findViewById(R.id.side_menu_logout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSideItemLogoutClicked();
            }
        });

        sideMenuView.findViewById(R.id.side_menu_profile).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSideItemProfileClicked();
            }
        });

        sideMenuView.findViewById(R.id.side_menu_rankings).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSideItemRankingClicked();
            }
        });

        mSubView = (FrameLayout) findViewById(R.id.menu_header_sub);
        mViewTab = (ViewGroup) findViewById(R.id.menu_header_center);
    }

    public void setTabView(View tabView) {
        // Removing the old views first keeps exactly one tab view, and the new one is stretched to
        // fill the container.
        mViewTab.removeAllViews();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mViewTab.addView(tabView, params);
    }

    private void onSideItemContactUsClicked() {

    }

    private void onSideItemFaqClicked() {

    }

    private void onSideItemProfileClicked() {
        // The side menu is closed before the next screen starts.
        mSideMenu.dismiss();
        mButtonExpand.setActivated(false);

        mContext.startActivity(new Intent(mContext, ProfileActivity.class));
    }

    private void onSideItemLogoutClicked() {
        mSideMenu.dismiss();
        mButtonExpand.setActivated(false);

        // A new confirmation popup is inflated on each logout tap.
        View popupView = LayoutInflater.from(mContext).inflate(R.layout.popup_signout, null);

        // The popup is 300 by 150 dp, converted to pixels.
        final PopupWindow popupWindow = new PopupWindow(popupView, MiscUtils.pixelsFromDips(300.0F), MiscUtils.pixelsFromDips(150.0F));
        popupWindow.setTouchable(true);
        // Taps outside the popup do not close it, and focusable lets it take input ahead of the
        // screen below.
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(mButtonExpand, Gravity.CENTER, 0, 0);

        popupView.findViewById(R.id.image_exit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        popupView.findViewById(R.id.button_no).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        popupView.findViewById(R.id.button_yes).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup closes first; the logout request goes to the listener, and without a
                // listener nothing more happens.
                popupWindow.dismiss();

                if (mListener != null) {
                    mListener.onRequestLogout();
                }
            }
        });
    }

    private void onSideItemRankingClicked() {

    }

    private void onSideItemHomeClicked() {
        mSideMenu.dismiss();
        mButtonExpand.setActivated(false);

        mContext.startActivity(new Intent(mContext, HomeActivity.class));
    }

    private void onBackButtonClicked() {
        if (mListener != null) {
            mListener.onMenuHeaderBackButtonClicked();
        }
    }

    private void onExpandButtonClicked() {
        // Opens the menu anchored below the expand button and marks the button activated until the
        // dismiss listener clears it.
        mSideMenu.showAsDropDown(mButtonExpand);
        mButtonExpand.setActivated(true);

        if (mListener != null) {
            mListener.onMenuHeaderExpandButtonClicked();
        }
    }

    public void showAvatar() {
        // The avatar and the back button swap visibility, so only one shows at a time.
        mAvatar.setVisibility(View.VISIBLE);
        mButtonBack.setVisibility(View.GONE);
    }

    public void hideAvatar() {
        mAvatar.setVisibility(View.GONE);
        mButtonBack.setVisibility(View.VISIBLE);
    }

    public void setListener(MenuHeaderListener listener) {
        this.mListener = listener;
    }

    /**
     * Replaces the sub-view area's content; passing null empties and hides the area, and any other
     * view is added and shown.
     */
    public void setSubView(View subview) {
        mSubView.removeAllViews();

        if (subview == null) {
            mSubView.setVisibility(GONE);
        } else {
            mSubView.addView(subview);
            mSubView.setVisibility(VISIBLE);
        }
    }
}
