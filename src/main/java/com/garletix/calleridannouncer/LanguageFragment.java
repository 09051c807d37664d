/*
 * Lists the voices the text-to-speech engine offers and saves the one the user picks. onCreateView
 * builds an empty list and starts a TextToSpeech engine. Its onInit callback arrives later, copies
 * the available locales into languages, and only then attaches the adapter. Tapping a row stores
 * that locale through Utils and pops back to the previous screen; the engine is shut down in
 * onPause.
 */
package com.garletix.calleridannouncer;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garletix.calleridannouncer.utils.Utils;

import java.util.Locale;
import java.util.Set;

public class LanguageFragment extends Fragment implements TextToSpeech.OnInitListener{

    private RecyclerView mRecycler;
    private LanguageAdapter mAdapter;
    private TextToSpeech textToSpeech;
    private Locale[] languages;
    private TextView mEmptyText;

    public LanguageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_language, null, false);

        mRecycler = (RecyclerView) view.findViewById(R.id.recycle_view);
        mEmptyText = (TextView) view.findViewById(R.id.tvEmptyview);
        mEmptyText.setText("Nothing to show");
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mRecycler.setLayoutManager(mLayoutManager);

        // Construction returns at once and the engine reports readiness through onInit, so the
        // list has no adapter until then.
        textToSpeech = new TextToSpeech(getContext(), this);

        return view;
    }

    /**
     * getAvailableLanguages exists from Lollipop onward; HomeFragment opens this screen only on
     * Lollipop and later.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onInit(int status) {
        // An engine that failed to start has no languages, so the list stays empty.
        if (status != TextToSpeech.SUCCESS) {
            return;
        }
        Set<Locale> localeSet = textToSpeech.getAvailableLanguages();
        // A Set has no defined order, so the rows appear in whatever order the engine's set
        // yields.
        languages = localeSet.toArray(new Locale[0]);

        mAdapter = new LanguageAdapter();
        mRecycler.setAdapter(mAdapter);
    }

    private class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.language_item, null);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Locale locale = languages[position];
            if (locale.getDisplayCountry() != null && locale.getDisplayCountry().length() > 0) {
                holder.tvName.setText(locale.getDisplayCountry() + " - " + locale.getDisplayLanguage());
            } else {
                holder.tvName.setText(locale.getDisplayLanguage());
            }
            // The bound position is kept on the holder so that the click listener, set once in the
            // constructor, picks the locale this row currently shows; for example, a recycled
            // holder rebound to position 4 saves languages[4].
            holder.position = position;
        }

        @Override
        public int getItemCount() {
            // languages is always assigned before this adapter exists, because onInit fills it
            // first.
            return languages.length;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView tvName;
            public int position;

            public ViewHolder(View itemView) {
                super(itemView);

                tvName = (TextView) itemView.findViewById(R.id.tvName);

                // picking a language saves it and returns to the previous screen
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.saveLocale(getContext(), languages[position]);
                        getFragmentManager().popBackStack();
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the engine once the screen is left; a new engine is created the next time the
        // view is built.
        textToSpeech.shutdown();
    }
}
