/*
 * Lists accounts for management and puts a checkmark on the row whose zuid equals the one given at
 * construction. Click and long-press on a row go to OnUserInteractedListener, and the long press
 * also passes the pressed view. Avatars come only from UserData's photo fetch.
 */
package com.zoho.accounts.zohoaccounts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.accounts.zohoutil.coillib.ImageErrorCodes;
import com.zoho.accounts.zohoutil.coillib.ImageLoadingLibrary;

import java.util.ArrayList;

class AccountsManageListAdapter extends RecyclerView.Adapter<AccountsManageListAdapter.AccountsViewHolder> {

    private ArrayList<UserData> accounts;
    /**
     * May be null, in which case no row is checked; it is set only in the constructor.
     */
    private String currentUserZUID;
    private OnUserInteractedListener listener;
    private Context context;

    AccountsManageListAdapter(ArrayList<UserData> accounts, String firstUserZUID, OnUserInteractedListener listener, Context context) {
        this.accounts = accounts;
        this.currentUserZUID = firstUserZUID;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public AccountsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_chooser_row, parent, false);
        return new AccountsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AccountsViewHolder holder, int position) {
        UserData userData = accounts.get(position);
        holder.email.setText(userData.getEmail());
        holder.name.setText(userData.getDisplayName());
        // The photo is requested on every bind, so a recycled row starts loading the new account's
        // image at once.
        holder.fetchPhoto(userData);
        // INVISIBLE rather than GONE keeps the icon's space in the layout for non-SSO rows.
        if (userData.isSSOAccount())
            holder.ssoIcon.setVisibility(View.VISIBLE);
        else
            holder.ssoIcon.setVisibility(View.INVISIBLE);
        // A checkmark appears only when currentUserZUID is non-null and equals the row's zuid;
        // every other case clears the image so a recycled row drops an old checkmark.
        if (currentUserZUID != null) {
            if (userData.getZuid().equals(currentUserZUID))
                holder.checkedImage.setImageResource(R.drawable.ic_selected);
            else
                holder.checkedImage.setImageBitmap(null);
        } else
            holder.checkedImage.setImageBitmap(null);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAccountClicked(userData);
                }
            }
        });
        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onAccountLongPressed(userData, v);
                }
                // Returning true consumes the long press, so the ordinary click listener does not
                // also fire.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    interface OnUserInteractedListener {
        void onAccountClicked(UserData clickedUserData);

        void onAccountLongPressed(UserData clickedUserData, View transitionView);
    }

    class AccountsViewHolder extends RecyclerView.ViewHolder {

        private TextView name;
        private TextView email;
        private ImageView userDP;
        private UserData userData;
        private ImageView checkedImage;
        private ImageView ssoIcon;
        private RelativeLayout container;

        AccountsViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tvName);
            email = itemView.findViewById(R.id.tvEmail);
            userDP = itemView.findViewById(R.id.ivUserImage);
            checkedImage = itemView.findViewById(R.id.ivIsCurrentImage);
            ssoIcon = itemView.findViewById(R.id.iv_sso_icon);
            container = itemView.findViewById(R.id.rlContainer);
        }

        void fetchPhoto(UserData userData) {
            this.userData = userData;
            userData.getPhoto(context, new ImageLoadingLibrary.PhotoFetchCallback() {
                @Override
                public void photoFetchInitiated(Drawable drawable) {
                    userDP.setImageDrawable(drawable);
                }

                @Override
                public void photoFetchComplete(Bitmap bitmap, boolean isProfileChanged) {
                    userDP.setImageBitmap(bitmap);
                }

                @Override
                public void photoFetchFailed(ImageErrorCodes errorCode) {

                }
            }, true);
        }
    }
}
