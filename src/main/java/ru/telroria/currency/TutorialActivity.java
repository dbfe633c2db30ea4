/*
 * Builds its layout in code as a single FrameLayout carrying the R.id.conteiner id, then places
 * CustomTutorialFragment in it.
 */
package ru.telroria.currency;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import ru.telroria.currency.onboarding.CustomTutorialFragment;

/**
 * Hosts the onboarding tutorial shown after the first start; its Skip button closes it.
 */
public class TutorialActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.conteiner);
        setContentView(container);
        // Skipped after recreation, when the fragment manager restores the tutorial itself.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.conteiner, new CustomTutorialFragment()).commit();
    }
}
