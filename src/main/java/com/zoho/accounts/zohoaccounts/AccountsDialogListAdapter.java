/*
 * Shows signed-in accounts in a RecyclerView for an account chooser, one row per UserData.
 * onBindViewHolder fills each row, tints the currently signed-in user's row differently, and wires
 * a click that either hands the account to the listener or, when the account carries an error
 * token, runs the SDK's invalid-token handling and reports only its failure. The view holder loads
 * each avatar either from the SSO app's content provider or through UserData's own photo fetch.
 * The adapter keeps the caller's list, so item count and positions follow that list.
 */
package com.zoho.accounts.zohoaccounts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import coil.ImageLoader;
import coil.request.ImageRequest;

import com.zoho.accounts.zohoutil.coillib.ImageErrorCodes;
import com.zoho.accounts.zohoutil.coillib.ImageLoadingLibrary;

import java.util.ArrayList;

class AccountsDialogListAdapter extends RecyclerView.Adapter<AccountsDialogListAdapter.AccountsViewHolder> {

    /**
     * The same list object the caller passed in; the constructor does not copy it.
     */
    private ArrayList<UserData> accounts;
    private OnAccountClickedListener listener;
    private Context context;

    AccountsDialogListAdapter(Context context, ArrayList<UserData> accounts, OnAccountClickedListener listener) {
        this.accounts = accounts;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public AccountsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated without attaching to the parent, since RecyclerView attaches them
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_chooser_row, parent, false);
        return new AccountsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AccountsViewHolder holder, int position) {
        UserData userData = accounts.get(position);
        holder.email.setText(userData.getEmail());
        holder.name.setText(userData.getDisplayName());
        holder.dcLocation.setText(userData.getLocation());
        // Highlight needs both a signed-in user and a matching zuid; when nobody is signed in, the
        // && stops before getCurrentUser is called.
        if (IAMOAuth2SDK.getInstance(context).isUserSignedIn() && IAMOAuth2SDKImpl.getInstance(context).getCurrentUser().getZuid().equals(userData.getZuid())) {
            holder.rlSelected.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.selected_color));
        } else {
            holder.rlSelected.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.bottom_sheet_scroll_icon));
        }
        // Both branches set visibility because holders are recycled and would otherwise keep the
        // previous row's state.
        if (userData.isSSOAccount()) {
            holder.ivSsoIcon.setVisibility(View.VISIBLE);
            holder.ssoView.setVisibility(View.VISIBLE);
        } else {
            holder.ivSsoIcon.setVisibility(View.GONE);
            holder.ssoView.setVisibility(View.GONE);
        }
        // In this chooser the selection area is always visible and the close icon always hidden.
        holder.rlSelected.setVisibility(View.VISIBLE);
        holder.ivClose.setVisibility(View.GONE);
        // The lambda captures the userData of this bind, so a recycled holder's click always
        // refers to the account most recently bound to it.
        holder.container.setOnClickListener(v -> {
            // With an error token the click does not select the account: token handling runs
            // instead, its start and success callbacks do nothing, and only a failure reaches the
            // listener through onTokenError.
            if (userData.errorToken != null) {
                IAMOAuth2SDK.getInstance(context).handleInvalidToken(userData, userData.errorToken, new IAMTokenCallback() {
                    @Override
                    protected void onTokenFetchInitiated() {

                    }

                    @Override
                    protected void onTokenFetchComplete(IAMToken iamToken) {

                    }

                    @Override
                    protected void onTokenFetchFailed(IAMErrorCodes errorCode) {
                        listener.onTokenError(errorCode);
                    }
                });
                return;
            }
            // The null check guards only the selection path.
            if (listener != null) {
                listener.onAccountClicked(userData);
            }
        });

        holder.fetchPhoto(userData);
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    interface OnAccountClickedListener {
        void onAccountClicked(UserData clickedUserData);

        void onTokenError(IAMErrorCodes errorCode);
    }

    class AccountsViewHolder extends RecyclerView.ViewHolder {

        private final TextView name;
        private final TextView email;
        private final ImageView userDP;
        private final RelativeLayout rlSelected;
        private final RelativeLayout container;
        private final ImageView ivSsoIcon;
        private final TextView dcLocation;
        private final ImageView ivClose;
        private final View ssoView;

        AccountsViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tvName);
            ssoView = itemView.findViewById(R.id.profile_circle_line);
            email = itemView.findViewById(R.id.tvEmail);
            ivClose = itemView.findViewById(R.id.iv_close);
            userDP = itemView.findViewById(R.id.ivUserImage);
            rlSelected = itemView.findViewById(R.id.current_sign_in_view);
            container = itemView.findViewById(R.id.rlContainer);
            ivSsoIcon = itemView.findViewById(R.id.iv_sso_icon);
            dcLocation = itemView.findViewById(R.id.dc_location);

        }

        void fetchPhoto(UserData userData) {
            // The provider path is taken only for SSO accounts when Util reports the latest
            // version is available; every other case uses the token-based fetch.
            if (userData.isSSOAccount() && Util.isLatestVersionOfOneAuthAvailable(context)) {
                ImageLoader imageLoader = new ImageLoader.Builder(context).build();

                Uri photoUri = Uri.parse("content://" + IAMConfig.getInstance().getSsoPackageName(false) + ".profilepictureprovider" + "/profile/" + userData.getZuid());
                // profile_avatar serves both as fallback when the data is null and as the error
                // image when loading fails.
                ImageRequest request = new ImageRequest.Builder(context)
                        .data(photoUri)
                        .target(userDP)
                        .fallback(ContextCompat.getDrawable(context, R.drawable.profile_avatar))
                        .error(ContextCompat.getDrawable(context, R.drawable.profile_avatar))
                        .build();
                imageLoader.enqueue(request);
            } else {
                fetchPhotoWithToken(userData);
            }
        }

        void fetchPhotoWithToken(UserData userData) {
            // The drawable from photoFetchInitiated shows first as a placeholder, then the bitmap
            // replaces it on completion, or the default avatar on failure.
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

                    userDP.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.profile_avatar));
                }
            }, true);
        }
    }
}
