package com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.activity.MainActivity;
import com.app.AppConstants;
import com.model.CircleTransform;
import com.model.User;
import com.plus.fb.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The saved accounts, a name and an avatar a row; where removable, each row can remove its
 * account from the main screen.
 */
public class AccountAdapter extends ItemAdapter<User> {
    private final Context context;
    private final boolean removable;

    public AccountAdapter(Context context, ArrayList<User> users, boolean removable) {
        super(users);
        this.context = context;
        this.removable = removable;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_account, parent, false);
        }
        final User user = getItem(position);
        ((TextView) view.findViewById(R.id.user_name)).setText(user.getName());
        Picasso.with(context).load(String.format(AppConstants.AVATAR_URL_FORMAT, user.getId()))
                .placeholder(R.drawable.ic_default_avatar).transform(new CircleTransform())
                .into((ImageView) view.findViewById(R.id.avatar));
        View remove = view.findViewById(R.id.delete);
        remove.setVisibility(removable ? View.VISIBLE : View.GONE);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) context).removeUser(user);
            }
        });
        return view;
    }
}
