/*
 * Shows a dialog that lists installed apps able to share a message: email apps, SMS apps, and a
 * fixed set of social apps chosen by package-name regex. Construction queries the PackageManager
 * for the three intent kinds, merges the results by package name, sorts them by label and shows
 * them in a two-column grid. Tapping an item builds an explicit intent for that app's activity.
 * Its text and extras depend on whether loading recorded the package as email, SMS or target. The
 * dialog starts that activity and then dismisses itself.
 */
package org.welnofen.lib.propeller;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * PropellerSDK custom social network post dialog.
 * 
 */
final class PropellerSDKSocialPostDialog extends Dialog
{
    /**
     * The target and email actions are the same send action; the MIME types alone select different
     * app sets.
     */
    private final static String INTENT_ACTION_TARGET ="android.intent.action.SEND";
    private final static String INTENT_ACTION_EMAIL ="android.intent.action.SEND";
    private final static String INTENT_ACTION_SMS = "android.intent.action.VIEW";

    private final static String MIME_TYPE_TARGET = "text/plain";
    private final static String MIME_TYPE_EMAIL = "message/rfc822";
    private final static String MIME_TYPE_SMS = "vnd.android-dir/mms-sms";

    private final static String INTENT_EXTRA_SMS_TEXT = "sms_body";

    /**
     * Sizes in dips, turned into pixels through PropellerSDKUtil.dipsToPx with the device display
     * metrics. PADDING is used both around the grid and inside each cell.
     */
    private final static float ICON_SIZE_DIPS = 50;
    private final static int NUM_COLUMNS = 2;
    private final static float COLUMN_WIDTH_DIPS = 100;
    private final static float PADDING = 10;

    /**
     * Picks the long or short message in buildIntent, and also the separator placed before the
     * link: a blank line for LONG, a space for SHORT.
     */
    private static enum TextType
    {
        LONG,
        SHORT
    }

    /**
     * Posting rules for one app. The SMS and email paths build AppData with a null regex, because
     * those apps are chosen by set membership, not by pattern.
     */
    private static class AppData
    {
        public final String packageNameRegex;
        public final TextType postTextType;
        public final boolean postLinkUrl;
        public final boolean postImage;

        public AppData(String packageNameRegex, TextType postTextType, boolean postLinkUrl, boolean postImage)
        {
            this.packageNameRegex = packageNameRegex;
            this.postTextType = postTextType;
            this.postLinkUrl = postLinkUrl;
            this.postImage = postImage;
        }
    }

    /**
     * The Facebook entry has a null text type, so only the link URL is posted to it.
     * getTargetIntent uses the first entry whose regex matches, so the order of entries matters.
     */
    private final static AppData[] TARGET_APP_DATA =
    {
        new AppData("^com\\.google\\.android\\.apps\\.plus$", TextType.SHORT, true, false),
        new AppData("^com\\.twitter\\.android$", TextType.SHORT, true, false),
        new AppData("^com\\.facebook\\..+$", null, true, false),
    };

    /**
     * Joins every target regex into one '|' alternation, each wrapped in its own group, so
     * loadAppMap can test a package name with a single matches() call.
     */
    private static Pattern getTargetPackageNamePattern()
    {
        StringBuilder stringBuilder = new StringBuilder();
        boolean first = true;

        for(AppData appData : TARGET_APP_DATA)
        {
            if( first )
                first = false;
            else
                stringBuilder.append('|');

            stringBuilder.append("(:?");
            stringBuilder.append(appData.packageNameRegex); 
            stringBuilder.append(")");
        }

        return Pattern.compile(stringBuilder.toString());
    }

    /**
     * Static initializers run in textual order, so TARGET_APP_DATA is already filled when this
     * runs; moving this field above the array would make the loop see null.
     */
    private static Pattern mTargetPackageNamePattern = getTargetPackageNamePattern();

    private String mSubject;
    private String mLongMessage;
    private String mShortMessage;
    private String mLinkUrl;
    /**
     * Filled by loadAppMap during construction and read later by the click listener to decide
     * which intent to build.
     */
    private Set<String> mSMSAppPackageNames;
    private Set<String> mEmailAppPackageNames;

    public PropellerSDKSocialPostDialog(Context context, PropellerSDKSocialAction action,
            String subject, String longMessage, String shortMessage, String linkUrl)
    {
        super(context);

        // The dialog title is the action value with its first letter capitalised plus " via", so
        // "share" becomes "Share via".
        StringBuilder stringBuilder = new StringBuilder(action.value());
        stringBuilder.setCharAt(0, Character.toUpperCase(stringBuilder.charAt(0)));
        stringBuilder.append(" via");

        mSubject = subject;
        mLongMessage = longMessage;
        mShortMessage = shortMessage;
        mLinkUrl = linkUrl;
        // These sets must exist before setContentView below, because getContentView calls
        // loadAppMap, which adds to them.
        mSMSAppPackageNames = new HashSet<String>();
        mEmailAppPackageNames = new HashSet<String>();

        setTitle(stringBuilder.toString());
        setContentView(getContentView(context));
    }

    private View getContentView(Context context)
    {
        List<ResolveInfo> items = getContentItems(context);
        ListAdapter adapter = new ContentAdapter(context, items);
        AdapterView.OnItemClickListener listener = new ContentItemClickListener(context, adapter);
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        GridView gridView = new GridView(context);
        gridView.setNumColumns(NUM_COLUMNS);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setColumnWidth(Math.round(PropellerSDKUtil.dipsToPx(displayMetrics, COLUMN_WIDTH_DIPS)));
        gridView.setVerticalSpacing(0);
        gridView.setGravity(Gravity.CENTER);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(listener);

        int padding = Math.round(PropellerSDKUtil.dipsToPx(displayMetrics, PADDING));
        gridView.setPadding(padding, padding, padding, padding);

        return gridView;
    }

    /**
     * The order of loading matters. loadAppMap skips packages already in appMap, so a package that
     * handles both email and SMS is recorded only as email, and neither set ever holds a
     * target-loaded package. The merged items are then sorted case-insensitively by label.
     */
    private List<ResolveInfo> getContentItems(Context context)
    {
        Map<String, ResolveInfo> appMap = new HashMap<String, ResolveInfo>();
        Map<String, String> appLabelMap = new HashMap<String, String>();

        loadAppMap(context, appMap, INTENT_ACTION_EMAIL, MIME_TYPE_EMAIL, appLabelMap, mEmailAppPackageNames);
        loadAppMap(context, appMap, INTENT_ACTION_SMS, MIME_TYPE_SMS, appLabelMap, mSMSAppPackageNames);
        loadAppMap(context, appMap, INTENT_ACTION_TARGET, MIME_TYPE_TARGET, appLabelMap, null);

        List<ResolveInfo> items = new ArrayList<ResolveInfo>(appMap.values());
        Collections.sort(items, new ContentItemComparator(appLabelMap));
        return items;
    }

    /**
     * When cacheSet is null (target mode), only packages that match the combined pattern are
     * added. Otherwise every resolving package is added and also recorded in cacheSet. Only the
     * first ResolveInfo for each package is kept, and its activity label is stored for sorting.
     */
    private void loadAppMap(Context context, Map<String, ResolveInfo> appMap, String action,
            String mimeType, Map<String, String> appLabelMap, Set<String> cacheSet)
    {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent();
        intent.setAction(action);
        intent.setType(mimeType);

        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

        for(ResolveInfo resolveInfo : list)
        {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            String packageName = activityInfo.packageName;

            if( appMap.containsKey(packageName) )
                continue;

            if( (cacheSet != null) || mTargetPackageNamePattern.matcher(packageName).matches() )
            {
                appMap.put(packageName, resolveInfo);
                appLabelMap.put(packageName, activityInfo.loadLabel(packageManager).toString());

                if( cacheSet != null )
                    cacheSet.add(packageName);
            }
        }
    }

    private class ContentItemClickListener implements AdapterView.OnItemClickListener
    {
        private Context mContext;
        private Adapter mAdapter;

        public ContentItemClickListener(Context context, Adapter adapter)
        {
            mContext = context;
            mAdapter = adapter;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // getItem returns the sorted ResolveInfo at this grid position.
            ResolveInfo resolveInfo = (ResolveInfo)mAdapter.getItem(position);
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            String packageName = activityInfo.packageName;
            Intent intent = null;

            // Email is checked before SMS, matching the load order, so each package gets exactly
            // one intent kind.
            if( mEmailAppPackageNames.contains(packageName) )
                intent = getEmailIntent(activityInfo);
            else if( mSMSAppPackageNames.contains(packageName) )
            	intent = getSMSIntent(activityInfo);
            else
                intent = getTargetIntent(activityInfo);

            // getTargetIntent returns null when no AppData regex matches. In that case nothing
            // starts, but the dialog is still dismissed.
            if( intent != null )
                mContext.startActivity(intent);

            dismiss();
        }

        private Intent getSMSIntent(ActivityInfo activityInfo)
        {
            // SMS uses the short message, a space and the link, with no image.
            Intent intent = buildIntent(activityInfo, INTENT_ACTION_SMS, MIME_TYPE_SMS,
                                        new AppData(null, TextType.SHORT, true, false));

            // copy intent extra in the 'text' field to the intent extra in the 'sms_body' field
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            // Copies the composed text under the "sms_body" key as well as EXTRA_TEXT.
            intent.putExtra(INTENT_EXTRA_SMS_TEXT, text);

            return intent;
        }

        private Intent getEmailIntent(ActivityInfo activityInfo)
        {
            // Email uses the long message, a blank line, the link and the app icon as
            // EXTRA_STREAM.
            Intent intent = buildIntent(activityInfo, INTENT_ACTION_EMAIL, MIME_TYPE_EMAIL,
                                        new AppData(null, TextType.LONG, true, true));

            // copy intent extra in the 'text' field to the intent extra in the 'html_text' field
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            // text is never null here, because postLinkUrl is true and StringBuilder.append(null)
            // adds the literal "null". Example: "Hi\nthere" plus link "u" gives "Hi\nthere\n\nu",
            // which becomes "Hi<br>there<br><br>u".
            String htmlText = text.replace("\n", "<br>");

            // remove unsupported extras
            intent.putExtra(Intent.EXTRA_EMAIL, new String[0]);

            // add supported extras
            intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
            intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);

            return intent;
        }

        /**
         * Pattern.matches requires the whole package name to match, and the first matching entry
         * in TARGET_APP_DATA decides what is posted.
         */
        private Intent getTargetIntent(ActivityInfo activityInfo)
        {
            String packageName = activityInfo.packageName;
            for(AppData appData : TARGET_APP_DATA)
            {
                if( Pattern.matches(appData.packageNameRegex, packageName) )
                    return buildIntent(activityInfo, INTENT_ACTION_TARGET, MIME_TYPE_TARGET, appData);
            }
            return null;
        }

        /**
         * Builds the text from the message chosen by postTextType, then the separator, then the
         * link. A null message or link is appended as the literal "null". Example: SHORT with a
         * link gives shortMessage + " " + linkUrl; the Facebook entry gives the link alone. The
         * text stays null only when nothing was appended.
         */
        private Intent buildIntent(ActivityInfo activityInfo, String action, String mimeType, AppData appData)
        {
            StringBuilder stringBuilder = new StringBuilder();

            if( appData.postTextType != null )
            {
                switch(appData.postTextType)
                {
                case LONG:
                    stringBuilder.append(mLongMessage);
                    break;
                case SHORT:
                    stringBuilder.append(mShortMessage);
                    break;
                }
            }

            if( appData.postLinkUrl )
            {
                if( appData.postTextType != null )
                {
                    switch(appData.postTextType)
                    {
                    case LONG:
                        stringBuilder.append("\n\n");
                        break;
                    case SHORT:
                        stringBuilder.append(' ');
                        break;
                    }
                }

                stringBuilder.append(mLinkUrl);
            }

            String text = null;

            if( stringBuilder.length() > 0 )
                text = stringBuilder.toString();

            Uri streamUri = null;

            if( appData.postImage )
            {
                streamUri = Uri.parse(new StringBuffer()
                        .append(ContentResolver.SCHEME_ANDROID_RESOURCE)
                        .append("://")
                        .append(mContext.getPackageName())
                        .append('/')
                        .append(PropellerSDKUtil.getApplicationIconResId(mContext)).toString());
            }

            Intent intent = new Intent();
            intent.setAction(action);
            intent.setType(mimeType);
            // Setting the component makes the intent explicit, so the chosen activity opens
            // directly without a system chooser.
            intent.setClassName(activityInfo.packageName, activityInfo.name);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.putExtra(Intent.EXTRA_STREAM, streamUri);

            return intent;
        }
    }

    /**
     * Orders items case-insensitively by the activity labels stored in loadAppMap. Every listed
     * package has a label there, because loadAppMap adds to both maps together.
     */
    private class ContentItemComparator implements Comparator<ResolveInfo>
    {
        private Map<String, String> mPackageNameLabelMap;

        public ContentItemComparator(Map<String, String> packageNameLabelMap)
        {
            mPackageNameLabelMap = packageNameLabelMap;
        }

        @Override
        public int compare(ResolveInfo lhs, ResolveInfo rhs)
        {
            ActivityInfo lhsActivityInfo = lhs.activityInfo;
            ActivityInfo rhsActivityInfo = rhs.activityInfo;
            String lhsPackageName = lhsActivityInfo.packageName;
            String rhsPackageName = rhsActivityInfo.packageName;
            String lhsLabel = mPackageNameLabelMap.get(lhsPackageName);
            String rhsLabel = mPackageNameLabelMap.get(rhsPackageName);
            return lhsLabel.compareToIgnoreCase(rhsLabel);
        }
    }

    /**
     * Shows each item as an icon above a label. Both come from the application info, while sorting
     * uses the activity label, so the order can differ from the displayed names.
     */
    private class ContentAdapter extends BaseAdapter
    {
        private Context mContext;
        private List<ResolveInfo> mItems;
        private int mIconSize;
        private int mPadding;

        public ContentAdapter(Context context, List<ResolveInfo> items)
        {
            mContext = context;
            mItems = items;

            Resources resources = context.getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            mIconSize = Math.round(PropellerSDKUtil.dipsToPx(displayMetrics, ICON_SIZE_DIPS));
            mPadding = Math.round(PropellerSDKUtil.dipsToPx(displayMetrics, PADDING));
        }

        @Override
        public int getCount()
        {
            return mItems.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A view is built only when the grid has none to recycle. Its ImageView and TextView
            // are kept in a ViewHolder tag so recycled views skip the lookup.
            if( convertView == null )
            {
                // create a new view
                ImageView imageView = new ImageView(mContext);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(mIconSize, mIconSize));
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                TextView textView = new TextView(mContext);
                textView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                LinearLayout linearLayout = new LinearLayout(mContext);
                linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setPadding(mPadding, mPadding, mPadding, mPadding);
                linearLayout.addView(imageView);
                linearLayout.addView(textView);

                // store the view to reuse it
                convertView = linearLayout;
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.icon = imageView;
                viewHolder.label = textView;
                convertView.setTag(viewHolder);
            }

            ResolveInfo resolveInfo = (ResolveInfo)getItem(position);
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            ApplicationInfo activityInfoApplicationInfo = activityInfo.applicationInfo;
            PackageManager packageManager = mContext.getPackageManager();

            ViewHolder viewHolder = (ViewHolder)convertView.getTag();
            // Runs for both new and recycled views, so a reused cell always shows the item at the
            // current position.
            viewHolder.icon.setImageDrawable(activityInfoApplicationInfo.loadIcon(packageManager));
            viewHolder.label.setText(activityInfoApplicationInfo.loadLabel(packageManager));

            return convertView;
        }

        /**
         * Holds the two child views of one cell; getView stores it as the cell's tag.
         */
        private class ViewHolder
        {
            public ImageView icon;
            public TextView label;
        }

    }
}
