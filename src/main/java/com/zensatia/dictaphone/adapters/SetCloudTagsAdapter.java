/*
 * Shows every stored tag, sorted by name, as a checkable list that sets which tags a cloud account
 * (mCloud) picks up, with an add-tag input row and an "all records" switch at the top. Positions 0
 * and 1 hold the input row and the switch, and positions 2 onward map to mDataset entries. Ticking
 * a tag calls mCloud.addTag or mCloud.removeTag. The switch is saved in StorageSettings under
 * mCloud.myIndex(), and while it is on every tag row is drawn disabled. The Realm opened in the
 * constructor backs mDataset until close() is called.
 */
package com.zensatia.dictaphone.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensatia.dictaphone.cloud.AbsCloud;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Tag;
import com.zensatia.wear.service.R;
import com.zensatia.wear.service.utils.Analitics;
import com.zensatia.wear.service.utils.StorageSettings;

import io.realm.Realm;
import io.realm.RealmResults;

public class SetCloudTagsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private RealmResults<Tag> mDataset;
  private final Realm mRealm;
  private final StorageSettings mStorageSettings;
  private Context mContext;
  private AbsCloud mCloud;
  private String tagNameAll;
  private final int colorLightGrey;
  private final int colorDarkWhite;
  private boolean cloudTagAll;
  /**
   * Like onAddTagListener, this is read only when AddTagHolder is built, so it must be set before
   * the list first creates row 0.
   */
  private View.OnClickListener onAddTagVoiceClickListener;

  public void setAddTagVoiceClickListener(View.OnClickListener addTagClickListener) {
    onAddTagVoiceClickListener = addTagClickListener;
  }

  public void reinit() {
    // Re-runs the sorted query on the adapter's long-lived Realm and redraws all rows; the
    // constructor also uses it for the first load.
    mDataset = mRealm.where(Tag.class).findAllSorted("name");
    notifyDataSetChanged();
  }

  public void setAddTagTextListener(TextView.OnEditorActionListener onKeyListener) {
    onAddTagListener = onKeyListener;
  }

  public class AddTagHolder extends RecyclerView.ViewHolder {
    public EditText mAddTag;
    public ImageView mAddTagVoice;

    public AddTagHolder(View v) {
      super(v);
      mAddTag = (EditText) v.findViewById(R.id.add_tag);
      // The listener fields are copied here, at construction, so setting them later does not reach
      // an existing holder.
      mAddTag.setOnEditorActionListener(onAddTagListener);
      mAddTagVoice = (ImageView) v.findViewById(R.id.add_tag_voice);
      mAddTagVoice.setOnClickListener(onAddTagVoiceClickListener);
    }
  }

  // Provide a reference to the views for each data item
  // Complex data items may need more than one view per item, and
  // you provide access to all the views for a data item in a view holder
  public static class ViewHolder extends RecyclerView.ViewHolder {
    // each data item is just a string in this case
    public CheckedTextView mTextView;

    public ViewHolder(View v) {
      super(v);
      mTextView = (CheckedTextView) v.findViewById(R.id.check_tag);
    }
  }
  private AddTagHolder mAddTagHolder;

  private TextView.OnEditorActionListener onAddTagListener;

  public SetCloudTagsAdapter(Context context, AbsCloud cloud) {
    mContext = context;
    mCloud = cloud;
    // The label for the position 1 switch row.
    tagNameAll = mContext.getString(R.string.all_records);
    colorDarkWhite = mContext.getResources().getColor(R.color.white);
    colorLightGrey = mContext.getResources().getColor(R.color.grey_light);
    mStorageSettings = StorageSettings.getInstance(context);
    // Cached copy of the stored switch for this cloud index; the switch row's click handler keeps
    // it in step with StorageSettings.
    cloudTagAll = mStorageSettings.getCloudTagAll(mCloud.myIndex());
    mRealm = DBHelper.getRealm(mContext);
    reinit();
  }

  /**
   * Fills the add-tag field with name, focuses it, selects the whole text and shows the keyboard
   * 100 ms later. mAddTagHolder is null until row 0 has been created, so call this only after the
   * list has been laid out.
   */
  public void setName(final Context context, final String name) {
    mAddTagHolder.mAddTag.setText(name);
    mAddTagHolder.mAddTag.requestFocus();
    mAddTagHolder.mAddTag.setSelection(0, name.length());
    mAddTagHolder.mAddTag.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (context != null) {
          InputMethodManager keyboard = (InputMethodManager)
                  context.getSystemService(Context.INPUT_METHOD_SERVICE);
          keyboard.showSoftInput(mAddTagHolder.mAddTag, 0);
        }
      }
    }, 100);
  }

  // Create new views (invoked by the layout manager)
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                    int viewType) {
    // create a new view
    View v;
    RecyclerView.ViewHolder vh = null;
    // View type 2 falls to the default branch, so the switch row reuses the plain checkable tag
    // layout and ViewHolder.
    switch (viewType) {
      case 1:
        v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.add_set_tag, parent, false);
        mAddTagHolder = new AddTagHolder(v);
        vh = mAddTagHolder;
        break;

      default:
        v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tag_text_view, parent, false);
        vh = new ViewHolder(v);
        break;
    }
    return vh;
  }

  // Replace the contents of a view (invoked by the layout manager)
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder vvh, int position) {
    // - get element from your dataset at this position
    // - replace the contents of the view with that element
    int viewType = getItemViewType(position);
    switch (viewType) {
      case 0:
        final ViewHolder h = (ViewHolder) vvh;
        // Offset by the two header rows: position 2 is the first tag by name, and position 3 is
        // the second (index 1).
        final String tagName = mDataset.get(position - 2).getName();
        h.mTextView.setText(tagName);
        h.mTextView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The state is read before flipping, so checked == true means the tag was selected and
            // is now being removed from the cloud.
            boolean checked = h.mTextView.isChecked();
            h.mTextView.setChecked(!checked);
            if (checked) {
              mCloud.removeTag(tagName);
            } else {
              mCloud.addTag(tagName);
            }
          }
        });

        // When the switch is on, rows are disabled and use colorDarkWhite; otherwise they are
        // clickable and use colorLightGrey.
        if (cloudTagAll) {
          h.mTextView.setEnabled(false);
          h.mTextView.setTextColor(colorDarkWhite);
        } else {
          h.mTextView.setEnabled(true);
          h.mTextView.setTextColor(colorLightGrey);
        }

        // Recycled holders keep the previous row's check state, so it is always reset from mCloud.
        if (mCloud.hasTag(tagName)) {
          h.mTextView.setChecked(true);
        } else {
          h.mTextView.setChecked(false);
        }
        break;
      case 1:
        AddTagHolder holder = (AddTagHolder) vvh;
        break;
      case 2: //all cloud
        final ViewHolder hh = (ViewHolder) vvh;
        hh.mTextView.setText(tagNameAll);
        hh.mTextView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            boolean checked = hh.mTextView.isChecked();
            hh.mTextView.setChecked(!checked);
            // Persists the new value, updates the cached flag, then redraws every row so the tag
            // rows pick up the enabled or disabled state.
            mStorageSettings.setCloudTagAll(mCloud.myIndex(), !checked);
            cloudTagAll = !checked;
            notifyDataSetChanged();
            if (cloudTagAll) {
              Analitics.getInstance(mContext).sendActionAndValue("Cloud", "add cloud tag", mCloud.myName(), 1);
            } else {
              Analitics.getInstance(mContext).sendActionAndValue("Cloud", "remove cloud tag", mCloud.myName(), 1);
            }
          }
        });
        if (cloudTagAll) {
          hh.mTextView.setChecked(true);
        } else {
          hh.mTextView.setChecked(false);
        }
        break;
      default:
        break;
    }
  }

  @Override
  public int getItemViewType(int position) {
    // Maps 0 to the input row (type 1), 1 to the switch row (type 2), and everything else to tag
    // rows (type 0).
    switch (position) {
      case 0:
        return 1;
      case 1:
        return 2;
      default:
        return 0;
    }
  }

  // Return the size of your dataset (invoked by the layout manager)
  @Override
  public int getItemCount() {
    // Two header rows are added, so an empty tag table still shows 2 rows.
    return mDataset.size() + 2;
  }

  public void close() {
    // mDataset was queried from this Realm, so the adapter should not be bound again after this.
    mRealm.close();
  }
}
