/*
 * Shows one movie's details from the fragment arguments and launches VideoViewActivity to play
 * either the film or its trailer. onCreateView inflates the layout and wires the views and button
 * listeners. onActivityCreated then copies the arguments into a BaseStreamModel and fills the
 * views, so the listeners read mMovie only after it has been set. setMovie hides the trailer
 * button when the trailer URL is empty, so it needs the views from onCreateView to exist already.
 */
package nordadex.cloudio.droid100.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import nordadex.cloudio.droid100.R;
import nordadex.cloudio.droid100.VideoViewActivity;
import nordadex.cloudio.droid100.model.BaseStreamModel;

public class MovieDetailsFragment extends Fragment {
    /**
     * Built in setMovie from the arguments, then read by setData and by both play listeners.
     */
    private BaseStreamModel mMovie;
    private ImageView mImageView;
    private TextView mTextViewName;
    private TextView mTextViewDescription;
    private TextView mTextViewDirector;
    private TextView mTextViewDuration;
    private TextView mTextViewStarring;
    private Button mButtonPlay;
    private Button mButtonWatchTrailer;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.movie_details_layout, null);
        initViews(v);
        return v;
    }

    private void initViews(View view) {
        mImageView = (ImageView) view.findViewById(R.id.imageView);
        mTextViewName = (TextView)view.findViewById(R.id.textView_name_production);
        mTextViewDescription = (TextView)view.findViewById(R.id.textView_description);
        mTextViewDirector = (TextView)view.findViewById(R.id.textView_director);
        mTextViewDuration = (TextView)view.findViewById(R.id.textView_duration);
        mTextViewStarring = (TextView)view.findViewById(R.id.textView_starring);

        // The same asset font is applied to both buttons.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "duepuntozero_regular.otf");
        mButtonPlay = (Button) view.findViewById(R.id.button_play);
        mButtonWatchTrailer = (Button) view.findViewById(R.id.button_trailer);

        mButtonPlay.setTypeface(font);
        mButtonWatchTrailer.setTypeface(font);

        mButtonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), VideoViewActivity.class);
                Bundle data = new Bundle();
                // Both buttons send the same extras and differ only in which URL goes under
                // "streaming_url".
                data.putString("streaming_url", mMovie.streamUrl);
                // false keeps the player's controls visible.
                data.putBoolean("should_hide_controls", false);
                intent.putExtras(data);
                startActivity(intent);
            }
        });
        
        mButtonWatchTrailer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), VideoViewActivity.class);
                Bundle data = new Bundle();
                data.putString("streaming_url", mMovie.trailerUrl);
                data.putBoolean("should_hide_controls", false);
                intent.putExtras(data);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle data = getArguments();
        setMovie(data);
        setData();
    }

    private void setData() {
        // Name and year are joined by a space, so "Name" and "2001" show as "Name 2001".
        mTextViewName.setText(String.format("%s %s", mMovie.name, mMovie.yearOfProduction));
        mTextViewDescription.setText(mMovie.description);
        // The labels are fixed English text rather than string resources.
        mTextViewDirector.setText(String.format("%s: %s", "Director", mMovie.director));
        mTextViewStarring.setText(String.format("%s: %s", "Starring", mMovie.starring));
        mTextViewDuration.setText(String.format("%s: %s", "Duration", mMovie.duration));

        // The placeholder drawable shows until the image loads, and fit() scales the image to the
        // ImageView's size.
        Picasso.with(getActivity()).load(mMovie.imageUrl).placeholder(R.drawable.default_cloudio).fit().into(mImageView);
    }

    /**
     * Public, but it must run after onCreateView, because it changes the trailer button's
     * visibility.
     */
    public void setMovie(Bundle data) {
        mMovie = new BaseStreamModel();
        mMovie.id = data.getInt("id");
        mMovie.streamUrl = data.getString("stream_url");
        mMovie.imageUrl =  data.getString("image_url");
        mMovie.name = data.getString("name");
        mMovie.trailerUrl = data.getString("trailer_url");
        // An empty trailer URL hides the trailer button, so no empty URL is ever sent to the
        // player.
        if (mMovie.trailerUrl.length() == 0) {
            mButtonWatchTrailer.setVisibility(View.GONE);
        }
        mMovie.description = data.getString("description");
        mMovie.yearOfProduction = data.getString("year_of_production");
        mMovie.director = data.getString("director");
        mMovie.starring = data.getString("starring");
        mMovie.duration = data.getString("duration");
    }
}
