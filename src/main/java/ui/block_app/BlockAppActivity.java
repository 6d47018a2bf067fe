package ui.block_app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.TextView;

import com.valtero.R;

import util.Utils;

/**
 * Shown instead of the app where it may not be used: outside the allowed countries or without
 * the location permission.
 */
public class BlockAppActivity extends AppCompatActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, BlockAppActivity.class);
        // CLEAR_TASK, which only works with NEW_TASK, removes every other activity of the task.
        // Back then leaves the app rather than returning to a blocked screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setText(R.string.app_blocked);
        message.setGravity(Gravity.CENTER);
        // Horizontal padding only keeps the text off the edges; gravity centres it vertically.
        message.setPadding(Utils.dp16(this), 0, Utils.dp16(this), 0);
        setContentView(message);
    }
}
