// Stand-in for org.michaelbel.bottomsheet.BottomSheet (the michaelbel BottomSheet library; no registry
// here serves it). Builder shows a menu resource's items as a list dialog at the bottom of the screen;
// a tap calls the listener with the item's index.
package org.michaelbel.bottomsheet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

public class BottomSheet {
    private BottomSheet() {}

    public static class Builder {
        private final Context context;
        private Menu menu;
        private DialogInterface.OnClickListener listener;
        private boolean dividers = true;
        private boolean dark;
        private Integer iconColor;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMenu(int menuRes, DialogInterface.OnClickListener listener) {
            menu = new PopupMenu(context, new View(context)).getMenu();
            new MenuInflater(context).inflate(menuRes, menu);
            this.listener = listener;
            return this;
        }

        public Builder setDividers(boolean dividers) {
            this.dividers = dividers;
            return this;
        }

        public Builder setDarkTheme(boolean dark) {
            this.dark = dark;
            return this;
        }

        public Builder setIconColor(int color) {
            iconColor = color;
            return this;
        }

        /** Only the list form is drawn; the type is accepted for the callers' chain. */
        public Builder setContentType(int type) {
            return this;
        }

        public void show() {
            final int size = menu == null ? 0 : menu.size();
            MenuItem[] items = new MenuItem[size];
            for (int i = 0; i < size; i++) items[i] = menu.getItem(i);
            ArrayAdapter<MenuItem> adapter = new ArrayAdapter<MenuItem>(context, android.R.layout.simple_list_item_1, items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView row = (TextView) super.getView(position, convertView, parent);
                    row.setText(getItem(position).getTitle());
                    Drawable icon = getItem(position).getIcon();
                    if (icon != null && iconColor != null) (icon = icon.mutate()).setTint(iconColor);
                    row.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
                    return row;
                }
            };
            AlertDialog dialog = new AlertDialog.Builder(context, dark ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                    : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert).setAdapter(adapter, listener).create();
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.show();
            if (!dividers) dialog.getListView().setDividerHeight(0);
        }
    }
}
