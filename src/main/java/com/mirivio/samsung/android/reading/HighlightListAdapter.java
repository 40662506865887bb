/*
 * Lists highlights and annotations grouped under chapter header rows. createModel gives a
 * TreeModel a resolver and a comparator. The resolver turns each item's key into a ChapterId
 * titled from the page's chapter list, and the comparator orders items by the chapter number
 * parsed from their ids. getView draws ChapterId entries as headers and Highlight entries as rows
 * wired to the page's chapter listener and context menu. isEnabled keeps the headers unclickable.
 */
package com.mirivio.samsung.android.reading;

import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.model.ChapterId;
import com.mirivio.samsung.android.model.Highlight;
import com.mirivio.samsung.android.model.Identifiable;
import com.mirivio.samsung.android.screens.BaseListAdapter;
import com.mirivio.samsung.android.screens.ListModel;
import com.mirivio.samsung.android.views.CustomProgressBar;

import java.util.Comparator;

public class HighlightListAdapter extends BaseListAdapter
{

    protected LibraryInformationPage page;

    private static final String TAG = HighlightListAdapter.class.getSimpleName();

    public HighlightListAdapter(LibraryInformationPage page)
    {
        super(page);
        this.page = page;
    }

    @Override
    protected ListModel<Identifiable> createModel()
    {
        // Any failure, such as an unparseable key or a failed chapter lookup, is logged and yields
        // null as the parent.
        ParentResolver<Identifiable> parentResolver = new ParentResolver<Identifiable>()
        {
            @Override
            public ChapterId resolveParent(Identifiable item)
            {
                try
                {
                    String key = item.getKey();
                    int chapter = ChapterId.parseChapterNumber(key);
                    String title = page.chapters.get(chapter).getTitle();
                    return new ChapterId(key, title);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Can't get a parent for list item: " + item, e);
                    return null;
                }
            }
        };

        Comparator<Identifiable> comparator = new Comparator<Identifiable>()
        {
            @Override
            public int compare(Identifiable lhs, Identifiable rhs)
            {
                try
                {
                    // Orders items by the difference of their chapter numbers: ids that parse to 3
                    // and 7 give -4, so chapter 3 comes first. A parse failure is logged and the
                    // pair is treated as equal.
                    return ChapterId.parseChapterNumber(lhs.getId()) - ChapterId.parseChapterNumber(rhs.getId());
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Can't compare list items " + lhs + ", " + rhs, e);
                    return 0;
                }
            }
        };

        return new TreeModel<Identifiable>(parentResolver, comparator);
    }

    /**
     * Adds the bottom-bar padding from DeviceUiConfig both to the child's top margin and to the
     * row's top padding; zero padding changes nothing. The additions start from layout values only
     * because getView inflates a fresh row for each Highlight.
     */
    protected void applyTopInset(View convertView)
    {
        int topPadding = DeviceUiConfig.instance.getBottomBarPadding();
        if (topPadding > 0)
        {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) convertView.findViewById(R.id.bi)
                .getLayoutParams();
            layoutParams.topMargin += topPadding;
            convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop() + topPadding, convertView
                .getPaddingRight(), convertView.getPaddingBottom());
        }
    }

    protected void bindItem(View convertView, Highlight item)
    {
        convertView.setTag(R.id.cK, item.getId());
        convertView.setTag(R.id.fM, Boolean.valueOf(false));
        TextView textView = (TextView) convertView.findViewById(R.id.cO);
        // Annotations show a one-line excerpt and hide two child views. Other highlights show
        // their starting text and leave those views as laid out.
        if (item.isAnnotation())
        {
            String excerpt = item.getHighlightTextSingleLine();
            textView.setText(excerpt);
            convertView.findViewById(R.id.cQ).setVisibility(View.INVISIBLE);
            convertView.findViewById(R.id.cP).setVisibility(View.INVISIBLE);
        }
        else
        {
            textView.setText(item.getStartingText());
        }
        float highlightNoteSize = DeviceUiConfig.instance.getCoverWidth();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, highlightNoteSize);
        applyTopInset(convertView);
        ((CustomProgressBar) convertView.findViewById(R.id.cM)).setProgress(item.getChapterProgress());
        // Clicks go to a listener the page builds from the chapter number, chapter progress and
        // id. The row is also registered for the page's context menu.
        convertView.setOnClickListener(page.createChapterListener(item.getChapterNumber(), item
            .getChapterProgress(), item.getId()));
        page.registerForContextMenu(convertView);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Object item = getItem(position);

        if (item instanceof ChapterId)
        {
            ChapterId chapterId = ((ChapterId) item);
            convertView = obtainView(convertView, R.id.cJ, R.layout.J, parent);
            TextView text = (TextView) convertView.findViewById(R.id.as);
            text.setText(chapterId.getTitle());
            float chapterTitleTextSize = DeviceUiConfig.instance.getCoverHeight();
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, chapterTitleTextSize);
            // Only the first row gets a top padding, taken from an integer resource and used as
            // pixels. Other rows get back the padding the view had before.
            if (convertView.getTag(R.id.as) == null)
            {
                // Stored only once per view. Header views can be recycled, and recording the
                // padding on every bind would capture the position-0 inset as the original padding
                // of a view reused further down the list.
                convertView.setTag(R.id.as, Integer.valueOf(convertView.getPaddingTop()));
            }
            if (position == 0)
            {
                int inset = page.getResources().getInteger(R.integer.h);
                convertView.setPadding(convertView.getPaddingLeft(), inset, convertView.getPaddingRight(), convertView
                    .getPaddingBottom());
            }
            else
            {
                int originalTop = ((Integer) convertView.getTag(R.id.as)).intValue();
                convertView.setPadding(convertView.getPaddingLeft(), originalTop, convertView.getPaddingRight(),
                    convertView.getPaddingBottom());
            }
        }
        else if (item instanceof Highlight)
        {
            Highlight highlight = (Highlight) item;
            // A new row is inflated for every Highlight and convertView is not reused, so bindItem
            // always starts from the layout's own padding and margins.
            convertView = inflater.inflate(R.layout.K, null);
            bindItem(convertView, highlight);
        }
        else
        {
            convertView = null;
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position)
    {
        Object item = getItem(position);

        // Header rows and null items are not clickable; every other item is.
        return item != null && !(item instanceof ChapterId);
    }
}
