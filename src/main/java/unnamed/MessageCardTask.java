/*
 * Builds a rounded chat card from data captured at construction and appends it to the activity's
 * chat list. The title row ends in a chevron, and the card's click listener flips that chevron
 * together with the body's visibility. After the card is appended, the activity's floating row is
 * moved and the list is scrolled to the bottom.
 */
package unnamed;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtalor.kit.MainActivity;

/**
 * Adds a message card to chatList: a title row, the status with a relative age, and a markdown
 * body that starts hidden.
 */
public final class MessageCardTask implements Runnable {

    public final MainActivity activity;
    public final String title;
    public final String status;
    public final long timeMillis;
    public final String body;

    public MessageCardTask(MainActivity activity, String title, String status, long timeMillis, String body) {
        this.activity = activity;
        this.title = title;
        this.status = status;
        this.timeMillis = timeMillis;
        this.body = body;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        String title = this.title;
        String status = this.status;
        activity.hideEmptyState();
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(activity.dp(18), activity.dp(14), activity.dp(18), activity.dp(14));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(activity.dp(24));
        background.setColor(activity.assistantBubbleColor);
        container.setBackground(background);

        ViewGroup headerRow = activity.createRow();
        TextView titleLabel = activity.createTextView("📨  " + title, 16f, activity.textColor, activity.semiboldFont);
        titleLabel.setMaxLines(1);
        titleLabel.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 lets the title fill the row up to the chevron, where it is cut to
        // one line with an ellipsis.
        headerRow.addView(titleLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        final TextView chevron = activity.createTextView("›", 22f, activity.secondaryTextColor, activity.regularFont);
        headerRow.addView(chevron);
        container.addView(headerRow);

        // The age is the whole number of minutes elapsed, rounded down; a timestamp in the future
        // gives a negative value and counts as just now.
        long minutesAgo = (System.currentTimeMillis() - this.timeMillis) / 60_000;
        // Thresholds pick the unit: under 1 minute, minutes under 60, hours under 1440 minutes,
        // otherwise days. For example, 90 minutes shows 1 hour and 3000 minutes shows 2 days, both
        // truncated.
        String ago = minutesAgo < 1 ? "방금" : minutesAgo < 60 ? minutesAgo + "분 전" : minutesAgo < 24 * 60 ? (minutesAgo / 60) + "시간 전" : (minutesAgo / (24 * 60)) + "일 전";
        TextView meta = activity.createTextView(status + " · " + ago, 13f, activity.secondaryTextColor, activity.regularFont);
        meta.setPadding(0, activity.dp(4), 0, 0);
        container.addView(meta);

        // The body is created empty, then filled with the activity's markdown formatting, and
        // stays selectable for copying.
        final TextView body = activity.createTextView("", 16f, activity.textColor, activity.regularFont);
        body.setText(activity.formatMarkdown(this.body));
        body.setTextIsSelectable(true);
        body.setPadding(0, activity.dp(10), 0, 0);
        body.setVisibility(View.GONE);
        container.addView(body);

        // Tapping the card shows or hides the body.
        container.setOnClickListener(new ToggleExpandListener(body, chevron, 1));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = activity.dp(8);
        activity.chatList.addView(container, layoutParams);
        activity.moveFloatingRowToEnd();
        activity.scrollToBottom(false);
    }
}
