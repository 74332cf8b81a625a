/*
 * Feeds a drawer menu through HeaderFooterAdapter. The header shows the account type and two cloud
 * icons. The body has an "all records" row followed by one row per stored tag. The footer holds
 * add-tag, write-to-developer and translation entries. Each click waits 200 ms before acting. A
 * tag click marks its row selected and passes the position and tag name to the TagClickListener.
 * Header and footer clicks go to the listeners given by setCategory and setAccountListener. The
 * Realm is opened only when storage permission exists at construction, and the body holds just the
 * all-records row until loadTags has filled tags.
 */
package com.zensatia.dictaphone.adapters;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensatia.audiorecorder.AppSettings;
import com.zensatia.audiorecorder.Logger;
import com.zensatia.audiorecorder.PermissionUtils;
import com.zensatia.dictaphone.R;
import com.zensatia.dictaphone.db.DBHelper;
import com.zensatia.dictaphone.db.realm.Tag;
import com.zensatia.dictaphone.fragments.AddTagDialog;
import com.zensatia.dictaphone.fragments.TagsMenuFragment;
import com.zensatia.dictaphone.view.HeaderFooterAdapter;

import io.realm.Realm;
import io.realm.RealmResults;

/**
 * Класс работы меню тэгов
 */
public class MenuAdapter extends HeaderFooterAdapter<RecyclerView.ViewHolder> {
    /**
     * Taken from the system inflater service in the constructor and used to build the header,
     * footer and tag rows.
     */
    private final LayoutInflater inflater;
    private final int selectedColor;
    private final int normalColor;
    /**
     * It is called without a null check when a tag row's delayed click runs, so it must be set
     * before rows can be clicked.
     */
    private TagClickListener tagClickListener;
    /**
     * Null when storage permission was missing at construction; loadTags and close both check for
     * this.
     */
    private Realm realm;
    /**
     * Null until loadTags runs with an open Realm; until then getBasicItemCount counts only the
     * all-records row.
     */
    private RealmResults<Tag> tags;
    private Context context;
    /**
     * Set by setCategory and used by the cloud icon clicks without a null check.
     */
    private TagsMenuFragment.TagsMenuListener cloudListener;
    /**
     * Set by setAccountListener; every use of it checks for null first.
     */
    private TagsMenuFragment.TagsMenuListener accountListener;
    /**
     * Holds the views of the menu_header layout, which bindHeader and bindAccountHeader fill.
     */
    public static class HeaderHolder extends RecyclerView.ViewHolder {
        ImageView dropboxIcon;
        ImageView gdriveIcon;
        TextView titleView;
        TextView accountTypeView;
        ImageView shopIcon;

        public HeaderHolder(View convertView) {
            super(convertView);
            titleView = (TextView) convertView.findViewById(R.id.title_buy_version);
            accountTypeView = (TextView) convertView.findViewById(R.id.title_type_account);
            shopIcon = (ImageView) convertView.findViewById(R.id.icon_shop);

            dropboxIcon = (ImageView) convertView.findViewById(R.id.cloud_dropbox);
            gdriveIcon = (ImageView) convertView.findViewById(R.id.cloud_gdrive);
        }
    }
    /**
     * Holds the three footer entries, each prepared by bindMenuItem when the holder is built.
     */
    public static class FooterHolder extends RecyclerView.ViewHolder {

        public View addTagView;
        public View writeToDeveloperView;
        public View translateView;

        public FooterHolder(View view) {
            super(view);
            addTagView = bindMenuItem(view, R.id.add_tag, R.drawable.btn_add_tag, R.string.str_add_tag);

            writeToDeveloperView = bindMenuItem(view, R.id.write_to_dev, R.drawable.btn_write_to_dev, R.string.write_to_developer);

            translateView = bindMenuItem(view, R.id.do_translation_better, R.drawable.btn_edit_name, R.string.str_do_translate_better);

        }

        /**
         * Sets the entry's icon and label, and hides the row with GONE when the label string is
         * empty so it takes no space.
         */
        public View bindMenuItem(View rootView, int rowViewId, int iconResId, int textResId) {
            View row = rootView.findViewById(rowViewId);
            ImageView iconView = (ImageView) row.findViewById(R.id.menu_item_icon);
            iconView.setImageResource(iconResId);
            TextView labelView = (TextView) row.findViewById(R.id.menu_item_text);
            labelView.setText(textResId);
            if (TextUtils.isEmpty(labelView.getText())) {
                row.setVisibility(View.GONE);
            } else {
                row.setVisibility(View.VISIBLE);
            }

            return row;

        }

    }


    /**
     * Starts with the tag icon; onBindItemViewHolder swaps it for the all-records icon at position
     * 0.
     */
    public static class TagHolder extends RecyclerView.ViewHolder {
        public TextView labelView;

        public ImageView iconView;

        public TagHolder(View view) {
            super(view);

            labelView = (TextView) view.findViewById(R.id.menu_item_text);

            iconView = (ImageView) view.findViewById(R.id.menu_item_icon);
            iconView.setImageResource(R.drawable.btn_tag);
        }
    }

    /**
     * Position 0 is the all-records row, and tag is null for it; any other position carries that
     * tag's name.
     */
    public interface TagClickListener {
        void onItemClick(View view, int position, String tag);
    }

    /**
     * The default 0 falls into the last branch of onBindHeaderViewHolder and draws the
     * free-account header.
     */
    private int category = 0;
    /**
     * Starts at 0, so the all-records row is highlighted before any click.
     */
    private int selectedPosition = 0;
    private final AppSettings settings;

    // конструктор класса
    public MenuAdapter(Context context) {
        this.context = context;
        settings = AppSettings.getInstance(context);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectedColor = this.context.getResources().getColor(R.color.light_red_accent);
        normalColor = this.context.getResources().getColor(android.R.color.transparent);
        // Without storage permission, realm stays null for the adapter's lifetime, because
        // loadTags does not open one.
        if (PermissionUtils.hasStoragePermission(context)) {
            realm = DBHelper.getRealm(this.context);
        }
    }

    // получение фона selectableItemBackground из темы
    private Drawable getSelectableBackground(Context context) {
        TypedArray styledAttributes = context.obtainStyledAttributes(
                new int[]{android.R.attr.selectableItemBackground});
        Drawable selectorDrawable = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
        return selectorDrawable;
    }

    // связывание заголовка и частей заголовка
    private void bindHeader(HeaderHolder holder, int titleResId, int accountTypeId, boolean isShopIcon) {
        holder.titleView.setText(titleResId);
        holder.accountTypeView.setText(accountTypeId);
        if (isShopIcon) {
            holder.shopIcon.setVisibility(View.VISIBLE);
        } else {
            holder.shopIcon.setVisibility(View.GONE);
        }

    }
    // слушатель на список тэгов
    public View.OnClickListener createTagClickListener(final int position, final String label) {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        selectTag(position);

                        if (selectedPosition == position) {
                            view.setBackgroundResource(R.color.checked_menu_item_grey);
                        } else {
                            view.setBackground(getSelectableBackground(context));
                        }

                        tagClickListener.onItemClick(view, position, label);
                    }
                }, 200);
            }
        };
    }
    // установка категории аккаунта и обновление заголовка
    public void setCategory(int category, TagsMenuFragment.TagsMenuListener listener) {
        this.category = category;
        this.cloudListener = listener;
        notifyItemChanged(0);
    }

    public void setActivatedState(View view, boolean activated) {
        view.setActivated(activated);
    }
    // назначение слушателя на view тэгов
    public void setTagClickListener(TagClickListener listener) {
        this.tagClickListener = listener;
    }

    /**
     * When allActions is true, both icons are enabled with a touch background. Each icon's
     * activated state follows the login flag for cloud index 0 or 1, and a click opens that cloud
     * after 200 ms. When it is false, both are disabled and lose their background.
     */
    public void bindAccountHeader(HeaderHolder holder, boolean allActions) {
        holder.dropboxIcon.setEnabled(allActions);
        holder.gdriveIcon.setEnabled(allActions);

        if (allActions) {
            holder.dropboxIcon.setBackground(getSelectableBackground(context));
            holder.gdriveIcon.setBackground(getSelectableBackground(context));
            // Index 0 belongs to dropboxIcon and index 1 to gdriveIcon, both here and in the
            // openCloud calls.
            boolean login = settings.isCloudLogin(0);
            setActivatedState(holder.dropboxIcon, login);
            holder.dropboxIcon.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {

                            view.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    cloudListener.openCloud(0);
                                }
                            }, 200);
                        }
                    }
            );

            login = settings.isCloudLogin(1);
            setActivatedState(holder.gdriveIcon, login);
            holder.gdriveIcon.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {

                            view.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    cloudListener.openCloud(1);
                                }
                            }, 200);
                        }
                    }
            );
        } else {
            holder.dropboxIcon.setBackground(null);
            holder.gdriveIcon.setBackground(null);
        }
    }

    // назначение слушателя на заголовок аккаунта и пункты нижней части меню
    public void setAccountListener(TagsMenuFragment.TagsMenuListener listener) {
        this.accountListener = listener;
    }

    /**
     * The position serves as the id, so ids follow positions and not tags.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    // создание holder header
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.menu_header, parent, false);
        HeaderHolder holder = new HeaderHolder(view);
        return holder;
    }

    /**
     * Category 1 shows the full version with no shop icon and a header that cannot be clicked.
     * Category 2 shows the subscription version with a shop icon. Any other value shows the free
     * account. For categories other than 1, a header click asks accountListener for the buy
     * dialog.
     */
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        HeaderHolder header = (HeaderHolder) holder;

        if (category == 1) {
            bindHeader(header, R.string.str_pro_account, R.string.str_full_version_large, false);
            // Clears any click handler left from an earlier bind under another category.
            header.itemView.setOnClickListener(null);
            bindAccountHeader(header, true);

        } else if (category == 2) {
            bindAccountHeader(header, true);

            bindHeader(header, R.string.str_pro_account, R.string.str_subscription_version, true);

            header.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (accountListener != null) {
                        accountListener.showBuyDialogIfNeeded();
                    }
                }
            });
        } else {

            bindAccountHeader(header, false);

            bindHeader(header, R.string.str_free_account, R.string.str_upgrade_to_full_version, true);
            header.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (accountListener != null) {
                        accountListener.showBuyDialogIfNeeded();
                    }
                }
            });
        }
    }

    // создание footer view
    @Override
    public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.menu_footer, parent, false);
        FooterHolder holder = new FooterHolder(view);
        return holder;
    }

    // обновление тэгов в списке
    public void reloadTags() {
        loadTags();
    }

    // создание нижней части списка
    @Override
    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {
        FooterHolder footer = (FooterHolder) holder;

        // создание нового тэга
        if (PermissionUtils.hasStoragePermission(context)) {
            footer.addTagView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter's context is cast to Activity, so the adapter must be
                            // built with an Activity context.
                            Activity activity = (Activity) context;
                            if (activity != null) {
                                FragmentManager fm = activity.getFragmentManager();
                                final AddTagDialog dlg = new AddTagDialog();
                                Bundle args = new Bundle();
                                dlg.setArguments(args);
                                dlg.setEditTagsDialogListener(new AddTagDialog.SetTagsDialogListener() {
                                    @Override
                                    public void onFinishSetTagDialog(String name) {
                                    }
                                });
                                // The dialog is shown under the fragment tag "EditTagDialog".
                                dlg.show(fm, "EditTagDialog");
                            }
                        }
                    }, 200);

                }
            });
        }

        // написать разработчику
        footer.writeToDeveloperView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Like every other menu click, the action runs 200 ms after the tap.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (accountListener != null) {
                            accountListener.writeToDeveloper();
                        }
                    }
                }, 200);
            }
        });

        // помочь с переводом приложения
        footer.translateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (accountListener != null) {
                            accountListener.openTranslationInvite();
                        }
                    }
                }, 200);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_menu_item_tag, parent, false);
        TagHolder holder = new TagHolder(view);

        return holder;
    }

    // получение списка тэгов из БД
    public void loadTags() {
        if (realm != null) {
            tags = realm.where(Tag.class).findAll();
        }
        // Logs the loading thread; onBindItemViewHolder logs the thread that reads tags, so the
        // two can be compared.
        Logger.debug("THREAD init: " + Thread.currentThread());
        notifyDataSetChanged();
    }

    // назначение выбранной позиции
    public void selectTag(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    // связывание выбранной позиции в списке и изменение ее фона
    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        TagHolder holder = (TagHolder) viewHolder;
        String label = null;
        String tag = null;
        if (position == 0) {
            label = context.getString(R.string.all_records);
            holder.iconView.setImageResource(R.drawable.btn_all_records);

        } else {
            Logger.debug("THREAD use : " + Thread.currentThread());
            Tag tagItem = tags.get(position - 1);
            tag = tagItem.getName();
            holder.iconView.setImageResource(R.drawable.btn_tag);
            label = tag;
        }
        holder.labelView.setText(label);

        // Both branches set a background because holders are recycled and may still carry another
        // row's highlight.
        if (selectedPosition == position) {
            holder.itemView.setBackgroundResource(R.color.checked_menu_item_grey);
        } else {
            holder.itemView.setBackground(getSelectableBackground(context));
        }
        // A new listener is built on each bind so it captures this row's current position and tag.
        holder.itemView.setOnClickListener(createTagClickListener(position, tag));
    }

    @Override
    public int getBasicItemType(int position) {
        return 0;
    }

    @Override
    public boolean hasHeader() {
        return true;
    }

    @Override
    public boolean hasFooter() {
        return true;
    }

    @Override
    public int getBasicItemCount() {
        // With 4 tags this gives 5 rows; with tags null it gives only the all-records row.
        return tags != null ? tags.size() + 1 : 1;
    }
    // закрытие БД
    public void close() {
        // Closes the Realm only if the constructor opened one.
        if (realm != null) {
            realm.close();
        }
    }
}
