package com.telnevio.suaragereja;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Screen whose layout holds the content ad slot, the background image and a grid with a button for
 * each of the app's screens (the category list); a button opens the screen it names.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {
    // Column count in portrait; ColumnGridLayoutManager derives the landscape count from it.
    static final int DEFAULT_SPAN_COUNT = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        final RecyclerView grid = findViewById(R.id.dashboardGrid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, DEFAULT_SPAN_COUNT));
        // The two arrays are read by the same position, so category_titles needs at least as many
        // entries as category_class_names, which sets the item count.
        grid.setAdapter(new CategoryAdapter(getCategoryClassNames(),
            getResources().getStringArray(R.array.category_titles)));
    }

    // Class names of the app's screens, relative to the package.
    String[] getCategoryClassNames() {
        return getResources().getStringArray(R.array.category_class_names);
    }

    private final class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String[] classNames;
        private final String[] titles;

        CategoryAdapter(String[] classNames, String[] titles) {
            this.classNames = classNames;
            this.titles = titles;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final AppCompatButton button = new AppCompatButton(parent.getContext());
            button.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough to
            // hold the button.
            return new RecyclerView.ViewHolder(button) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AppCompatButton button = (AppCompatButton) holder.itemView;
            // Class names are relative, so "Foo" becomes the app's package name followed by
            // ".Foo".
            final String className = getPackageName() + "." + classNames[position];
            button.setText(titles[position]);
            // Buttons are reused for other positions, so each bind replaces the listener, and with
            // it the captured class name.
            button.setOnClickListener((View view) ->
                startActivity(new Intent().setClassName(AndromoRecyclerActivity.this, className)));
        }

        @Override
        public int getItemCount() {
            return classNames.length;
        }
    }
}
