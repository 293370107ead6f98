/*
 * Shows one page of an intro slideshow. newInstance packs a colour and a page index into the
 * argument bundle, and onCreate reads them back into fields. onCreateView tags the inflated view
 * with the page index. onViewCreated pads the view for system insets, tints the header with the
 * colour and fills the header, content and image for that page. The arguments are the only input,
 * so the same page is rebuilt when the system recreates the fragment.
 */
package com.talrazo.android.agent;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

public class IntroFragment extends Fragment {

    /**
     * Keys for the argument bundle, shared by newInstance and onCreate; changing the key on one
     * side only makes onCreate throw.
     */
    private static final String PAGE = "page", BACKGROUND_COLOR = "backgroundColor";
    /**
     * Both stay 0 when the fragment has no argument bundle at all, which selects page 0 and a
     * colour value of 0.
     */
    private int mPage, mBackgroundColor;
    /**
     * Building through this factory keeps both values in the argument bundle, which the fragment
     * framework saves and restores with the fragment, unlike plain fields set after construction.
     */
    static IntroFragment newInstance(int backgroundColor, int page) {
        IntroFragment fragment = new IntroFragment();
        Bundle args = new Bundle();
        args.putInt(BACKGROUND_COLOR, backgroundColor);
        args.putInt(PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bundle that lacks either key throws at once, but a null bundle is skipped entirely and
        // leaves both fields at their defaults.
        if (getArguments() != null) {
            if (!getArguments().containsKey(BACKGROUND_COLOR))
                throw new RuntimeException("Fragment must contain a \"" + BACKGROUND_COLOR + "\" argument!");
            mBackgroundColor = getArguments().getInt(BACKGROUND_COLOR);
            if (!getArguments().containsKey(PAGE))
                throw new RuntimeException("Fragment must contain a \"" + PAGE + "\" argument!");
            mPage = getArguments().getInt(PAGE);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = getActivity().getLayoutInflater().inflate(R.layout.intro_fragment_layout, container, false);
        // The page index is stored as an Integer tag on the root view, so holders of the view can
        // read it back with getTag.
        view.setTag(mPage);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // pad the view by the system bar, display cutout and gesture insets
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            // The three inset types are OR-ed into one mask, and getInsets returns the largest
            // inset of those types on each edge; for example, a 48px navigation bar and a 32px
            // gesture area at the bottom give 48px of bottom padding.
            Insets combinedInsets = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() |
                    WindowInsetsCompat.Type.displayCutout() |
                    WindowInsetsCompat.Type.systemGestures());
            v.setPadding(combinedInsets.left, combinedInsets.top, combinedInsets.right, combinedInsets.bottom);
            // Returning CONSUMED stops the insets from reaching child views, so they do not add
            // the same padding a second time.
            return WindowInsetsCompat.CONSUMED;
        });

        final TextView textViewHeader = view.findViewById(R.id.header);
        final TextView textViewContent = view.findViewById(R.id.content);
        final ImageView imageView = view.findViewById(R.id.slideImage);
        // The header text takes the colour passed in as backgroundColor, not the view's own
        // background.
        textViewHeader.setTextColor(mBackgroundColor);

        // Page indices 0 to 3 map to slides 1 to 4; any other index leaves the layout's default
        // header, content and image as they are.
        if (mPage == 0) {
            textViewHeader.setText(getString(R.string.slide_1_header));
            textViewContent.setText(getString(R.string.slide_1_content));
            imageView.setImageResource(R.drawable.ic_slide_1_img);

        } else if (mPage == 1) {
            textViewHeader.setText(getString(R.string.slide_2_header));
            textViewContent.setText(getString(R.string.slide_2_content));
            imageView.setImageResource(R.drawable.ic_slide_2_img);

        } else if (mPage == 2) {
            textViewHeader.setText(getString(R.string.slide_3_header));
            textViewContent.setText(getString(R.string.slide_3_content));
            imageView.setImageResource(R.drawable.ic_slide_3_img);

        } else if (mPage == 3) {
            textViewHeader.setText(getString(R.string.slide_4_header));
            textViewContent.setText(getString(R.string.slide_4_content));
            imageView.setImageResource(R.drawable.ic_slide_4_img);
        }
    }
}
