/*
 * Lists every stored tag, sorted by name, as checkable rows that set the tags of one Record, with
 * an add-tag input row at position 0. Tag rows start at position 1 and map to mDataset index
 * position - 1. Ticking a row adds or removes the matching Tag on the record inside a Realm write
 * transaction. The same change is mirrored in the caller's HashSet of tag names, so the caller
 * sees the current selection without querying the record.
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

import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Record;
import com.zensatia.dictaphone.db.realm.Tag;
import com.zensatia.wear.service.R;
import com.zensatia.audiorecorder.AnalyticsTracker;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.HashSet;

public class SetTagsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private RealmResults<Tag> mDataset;
  private Context mContext;
  private Record mRecord;
  /**
   * A set of tag names owned by the caller and changed in place on every toggle.
   */
  private HashSet<String> mTagsList;
  private TextView.OnEditorActionListener onAddTagListener;

  /**
   * Read only when AddTagHolder is constructed, together with onAddTagListener, so both setters
   * must run before the list creates row 0.
   */
  private View.OnClickListener onAddTagVoiceClickListener;

  public void setAddTagVoiceClickListener(View.OnClickListener addTagClickListener) {
    onAddTagVoiceClickListener = addTagClickListener;
  }

  /**
   * Opens a Realm instance, runs the sorted tag query on it, closes that instance, and then
   * redraws every row.
   */
  public void reinit() {
    Realm mRealm = DBHelper.getRealm(mContext);
    mDataset = mRealm.where(Tag.class).findAllSorted("name");
    mRealm.close();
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

  public SetTagsAdapter(Context root, Record record, HashSet<String> list) {
    mContext = root;
    mRecord = record;
    mTagsList = list;
    reinit();
  }

  /**
   * mAddTagHolder is null until onCreateViewHolder has built row 0. The text is selected in full,
   * and the keyboard is requested 100 ms later through the view's message queue.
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
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    // - get element from your dataset at this position
    // - replace the contents of the view with that element
    int viewType = getItemViewType(position);
    if (viewType == 0) {
      final ViewHolder h = (ViewHolder) viewHolder;
      // Offset by the single input row: position 1 is the first tag by name, and position 2 is
      // index 1.
      final String tagName = mDataset.get(position - 1).getName();
      h.mTextView.setText(tagName);
      h.mTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The state is read before it is flipped, so checked == true means the tag was attached
          // and is now detached.
          boolean checked = h.mTextView.isChecked();
          h.mTextView.setChecked(!checked);
          Realm mRealm = DBHelper.getRealm(mContext);
          // Changes to the record's managed tag list must happen inside a write transaction, so
          // the transaction opens before the lookup and both edits.
          mRealm.beginTransaction();
          // The Tag is found again by name in this fresh Realm instance rather than held from
          // mDataset.
          Tag tag = mRealm.where(Tag.class).equalTo("name", tagName).findFirst();
          if (checked) {
            mRecord.getTags().remove(tag);
            mTagsList.remove(tag.getName());
          } else {
            mRecord.getTags().add(tag);
            // Keeps the caller's name set matching the record's tag list after each toggle.
            mTagsList.add(tag.getName());
          }
          AnalyticsTracker.getInstance(mContext).sendEvent("Tags", "action_choose_tag", null);
          mRealm.commitTransaction();
          mRealm.close();
        }
      });

      // Recycled holders keep stale check state, so each bind sets it again by checking whether
      // the record's own tag list contains this name.
      Tag tag = mRecord.getTags().where().equalTo("name", tagName).findFirst();

      if (tag != null) {
        h.mTextView.setChecked(true);
      } else {
        h.mTextView.setChecked(false);
      }
    } else if (viewType == 1) {
      //add view
      AddTagHolder holder = (AddTagHolder) viewHolder;
    }
  }

  @Override
  public int getItemViewType(int position) {
    // Only position 0 is the input row (type 1); every other position is a tag row.
    if (position == 0) {
      return 1;
    } else {
      return 0;
    }
  }

  // Return the size of your dataset (invoked by the layout manager)
  @Override
  public int getItemCount() {
    // One header row is added, so an empty tag table still shows the input row.
    return mDataset.size() + 1;
  }

}
