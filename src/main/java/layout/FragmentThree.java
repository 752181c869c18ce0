package layout;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

import com.belrivio.alexsander.melpomodoro.R;

/**
 * Settings screen. MainActivity shows it over the timer and reloads the settings when the timer
 * screen comes back.
 */
public class FragmentThree extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Opaque, so that the timer beneath does not show through.
        view.setBackgroundColor(Color.WHITE);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
