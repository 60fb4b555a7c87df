/*
 * Shows a company's text description, with newlines turned into HTML line breaks, and a button
 * that expands the text when it has been cut off. setDescription must be called before onBindView,
 * which reads the stored text. setupEllipsize then checks the laid-out text shortly after binding
 * and shows the button and shadow only when the last line is ellipsized.
 */
package net.garnetix.view.company;

import android.content.Context;
import android.text.Html;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.http.json.JSONArray;

public class DescriptionWidget extends DashboardWidget implements View.OnClickListener {

    private String description;
    private TextView description_text;
    private View shadow;

    public DescriptionWidget(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.view_company_description, parent, true);
        description_text = view.findViewById(R.id.description);
        view.findViewById(R.id.detailed_button).setOnClickListener(this);
        shadow = view.findViewById(R.id.shadow);
        return view;
    }

    @Override
    public void onBindView() {
        setupCount();
        final StringBuilder stringBuilder = new StringBuilder(description);
        String desc = "";
        // Each '\n' becomes "<br>" and every other character is copied, so "a\nb" becomes
        // "a<br>b". Html.fromHtml would otherwise treat the newline as plain whitespace.
        for (int position = 0; position < description.length(); position++) {
            if (stringBuilder.charAt(position) == '\n') {
                desc += "<br>";
            } else {
                desc += stringBuilder.charAt(position);
            }
        }
        // The converted text replaces the stored one. A second bind finds no '\n' left, so the
        // text stays the same.
        description = desc;
        description_text.setText(Html.fromHtml(desc));
        setupEllipsize();
    }

    private void setupEllipsize() {
        // The 50 ms delay gives the TextView time to build a Layout. If the Layout is still null
        // when the delay ends, the button and shadow keep their current visibility.
        description_text.postDelayed(() -> {
            final Layout layout = description_text.getLayout();
            if (layout != null) {
                final int lines = layout.getLineCount();
                // The text counts as cut off when its last laid-out line has ellipsized
                // characters. A layout with zero lines never does.
                final boolean isEllipsize = lines > 0 && layout.getEllipsisCount(lines - 1) > 0;
                getContainerView().findViewById(R.id.detailed_button).setVisibility(isEllipsize ? VISIBLE : GONE);
                shadow.setVisibility(isEllipsize ? VISIBLE : GONE);
            }
        }, 50);
    }

    @Override
    public void onClick(View view) {
        getContainerView().findViewById(R.id.shadow).setVisibility(GONE);
        getContainerView().findViewById(R.id.detailed_button).setVisibility(GONE);
        // Removing the line limit shows the full text. The button and shadow are hidden so the
        // text cannot be expanded a second time.
        description_text.setMaxLines(Integer.MAX_VALUE);
    }

    @Override
    public void setModel(JSONArray array) {

    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public void initCallbacks() {

    }

    @Override
    public String getTitle() {
        return Garnetix.getStr(R.string.description);
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public String getTag() {
        return "DescriptionWidget";
    }

}
