/*
 * Shows a menu as a card in a PopupWindow, with rows built from the items of a wrapped PopupMenu.
 * Callers add items through menu.getMenu(), and set the title, group titles, subgroup strips and
 * checked, badge or red-text ids before calling show(). show() reads all that state once to
 * inflate one row per visible item, placing headers where the group id changes. It then sizes the
 * window to fit and places it beside the anchor. Row clicks go to an ActionClickListener.
 * popupWindow keeps the window from the most recent show().
 */
package app.score;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.sc.scorecreator.R;

import java.util.HashMap;
import java.util.HashSet;

import app.ui4.ActionClickListener;

/**
 * Popup menu shown as a rounded card, built from the items of a wrapped
 * popup menu.
 */
public final class CardPopupMenu {

    public final Context context;
    public final View anchor;
    public final PopupMenu menu;
    public boolean alignRight;
    public String title;
    public PopupWindow.OnDismissListener dismissListener;
    public MenuItem.OnMenuItemClickListener itemClickListener;
    /**
     * The three id sets are keyed by menu item id as Integer, matching the boxed lookups in
     * show(). groupTitles and subgroupTitles are keyed by group id.
     */
    public final HashSet newBadgeIds = new HashSet();
    public final HashSet redTextIds = new HashSet();
    public final HashMap groupTitles = new HashMap();
    /** Per-group section strips shown below the group header. */
    public final HashMap subgroupTitles = new HashMap();
    public final HashSet checkedIds = new HashSet();
    /**
     * Used only when alignRight is false, as the gap between the card and the screen edge it is
     * pinned to.
     */
    public int horizontalMarginDp = 16;
    public boolean showAbove;
    /**
     * Gap between the anchor and the card. It is also passed to getMaxAvailableHeight when capping
     * the height.
     */
    public int verticalOffsetDp = 0;
    public PopupWindow popupWindow;

    public CardPopupMenu(Context context, View anchor) {
        this.context = context;
        this.anchor = anchor;
        this.menu = new PopupMenu(context, anchor);
    }

    // ===== Public configuration =====

    public final int dpToPx(float dp) {
        // Rounds to the nearest pixel; for example, 16dp at density 2.75 gives 44px.
        return Math.round(dp * this.context.getResources().getDisplayMetrics().density);
    }

    public final void addCheckedIds(int... ids) {
        for (int id : ids) {
            checkedIds.add(id);
        }
    }

    public final void addRedTextIds(int... ids) {
        for (int id : ids) {
            redTextIds.add(id);
        }
    }

    public final void setGroupTitle(int groupId, CharSequence title) {
        groupTitles.put(groupId, title);
    }

    // ===== Showing =====

    public final void show() {
        Context context = this.context;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View cardView = layoutInflater.inflate(R.layout.popup_menu_card, null);
        ViewGroup itemsContainer = (LinearLayout) cardView.findViewById(R.id.menuItems);
        if (this.title != null) {
            TextView titleView = (TextView) cardView.findViewById(R.id.menuTitle);
            titleView.setText(this.title);
            titleView.setVisibility(View.VISIBLE);
        }
        Menu menuBuilder = this.menu.getMenu();
        View currentItem = null;
        // Together with the null check on currentItem, this makes the first visible item always
        // start a new block.
        int lastGroupId = 0;

        for (int i = 0; i < menuBuilder.size(); i++) {
            MenuItem item = menuBuilder.getItem(i);
            if (item.isVisible()) {
                Integer groupKey = Integer.valueOf(item.getGroupId());
                CharSequence groupTitle = (CharSequence) groupTitles.get(groupKey);
                Integer subgroupKey = Integer.valueOf(item.getGroupId());
                CharSequence groupTitle2 = (CharSequence) this.subgroupTitles.get(subgroupKey);
                // A header is added only when the item's group differs from the previous row's
                // group. Items in groups 1, 1, 2 get a header before the first and third rows
                // only. A subgroup strip follows the same rule, since it is cleared together with
                // the title.
                if (groupTitle != null || groupTitle2 != null) {
                    if ((currentItem != null && lastGroupId == item.getGroupId())) {
                        groupTitle = null;
                        groupTitle2 = null;
                    } else {
                        // Hides the previous row's divider so the header stands in its place
                        // between blocks.
                        if( currentItem != null ) {
                            View separatorView = currentItem.findViewById(R.id.separator);
                            separatorView.setVisibility(View.GONE);
                        }
                        if (groupTitle != null) {
                            TextView groupHeader = (TextView) layoutInflater.inflate(R.layout.popup_menu_card_group, itemsContainer, false);
                            groupHeader.setText(groupTitle);
                            itemsContainer.addView(groupHeader);
                        }
                    }
                    if (groupTitle2 != null) {
                        TextView subHeader = (TextView) layoutInflater.inflate(R.layout.popup_menu_card_subgroup, itemsContainer, false);
                        subHeader.setText(groupTitle2);
                        itemsContainer.addView(subHeader);
                    }
                }
                lastGroupId = item.getGroupId();
                currentItem = layoutInflater.inflate(R.layout.popup_menu_card_item, itemsContainer, false);
                ImageView iconView = (ImageView) currentItem.findViewById(R.id.icon);
                Integer checkedKey = Integer.valueOf(item.getItemId());
                // A checked item shows the check drawable in place of its own icon.
                iconView.setImageDrawable(this.checkedIds.contains(checkedKey) ? ContextCompat.getDrawable(context, R.drawable.ic_menu_check) : item.getIcon());
                View newBadgeView = currentItem.findViewById(R.id.newBadge);
                Integer badgeKey = Integer.valueOf(item.getItemId());
                newBadgeView.setVisibility(this.newBadgeIds.contains(badgeKey) ? View.VISIBLE : View.GONE);
                TextView titleView2 = (TextView) currentItem.findViewById(R.id.title);
                titleView2.setText(item.getTitle());
                Integer redKey = Integer.valueOf(item.getItemId());
                if (this.redTextIds.contains(redKey)) {
                    titleView2.setTextColor(ContextCompat.getColor(context, R.color.sc_red));
                }
                currentItem.setOnClickListener(new ActionClickListener(2, this, item));
                // A disabled item is dimmed and loses the click listener set just above, so it
                // cannot be chosen.
                if (!item.isEnabled()) {
                    currentItem.setAlpha(0.4f);
                    currentItem.setOnClickListener(null);
                    currentItem.setClickable(false);
                }
                itemsContainer.addView(currentItem);
            }
        }
        // Hides the last row's divider so the card does not end on a line.
        if (currentItem != null) {
            View separatorView2 = currentItem.findViewById(R.id.separator);
            separatorView2.setVisibility(View.GONE);
        }
        cardView.setClipToOutline(true);
        View anchor = this.anchor;
        View anchorRootView = anchor.getRootView();
        // The card is at most 280dp wide, and at most the root width minus 16dp on each side. With
        // a 1080px root at density 3, the limits are 840 and 984, so the width is 840.
        int cardWidth = Math.min(dpToPx(280.0f), anchorRootView.getWidth() - (dpToPx(16.0f) * 2));
        int verticalOffset = dpToPx(this.verticalOffsetDp);
        // Height -2 is WRAP_CONTENT. The final true makes the window focusable.
        PopupWindow popup = popupWindow = new PopupWindow(cardView, cardWidth, -2, true);
        popup.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.songs_menu_card_bg));
        popup.setElevation(dpToPx(12.0f));
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(dismissListener);
        // Measures at the exact card width with unbounded height to get the card's natural height
        // for the cap below.
        cardView.measure(View.MeasureSpec.makeMeasureSpec(cardWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // If the content is taller than the space available at the anchor (less 16dp), the window
        // height is fixed to that space so the card scrolls or clips.
        int maxHeight = popup.getMaxAvailableHeight(anchor, verticalOffset) - dpToPx(16.0f);
        if (cardView.getMeasuredHeight() > maxHeight) {
            popup.setHeight(maxHeight);
        }
        int[] anchorPosition = new int[2];
        anchor.getLocationInWindow(anchorPosition);
        int horizontalMargin = dpToPx(16.0f);
        int xOffset;
        // In RTL the card's right edge lines up with the anchor's right edge; otherwise its left
        // edge lines up with the anchor's left edge. The result is then clamped so the card stays
        // 16dp inside both screen edges.
        if (this.alignRight) {
            int anchorRight = anchor.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? (anchorPosition[0] + anchor.getWidth()) - cardWidth : anchorPosition[0];
            xOffset = Math.max(horizontalMargin, Math.min((anchorRootView.getWidth() - horizontalMargin) - cardWidth, anchorRight));
        } else if (anchor.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            xOffset = dpToPx(this.horizontalMarginDp);
        } else {
            xOffset = (anchorRootView.getWidth() - dpToPx(this.horizontalMarginDp)) - cardWidth;
        }
        if (this.showAbove) {
            // getHeight() is -2 unless the cap above set a real height, so the measured height is
            // used when it is not positive.
            int measuredHeight = popup.getHeight() > 0 ? popup.getHeight() : cardView.getMeasuredHeight();
            // showAsDropDown offsets are relative to the anchor, so the window x is turned into a
            // delta. An anchor at x=200 with xOffset 48 gives -152.
            int dropDownX = xOffset - anchorPosition[0];
            int height = anchor.getHeight();
            popup.showAsDropDown(anchor, dropDownX, -(height + measuredHeight + verticalOffset));
        } else {
            int dropDownX = xOffset - anchorPosition[0];
            popup.showAsDropDown(anchor, dropDownX, verticalOffset);
        }
    }
}
