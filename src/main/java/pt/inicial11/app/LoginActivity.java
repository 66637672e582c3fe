/*
 * Signs a user in. onCreate builds an email field, a password field, the Entrar button and a
 * hidden error line, and the button hands the field text to login. login checks that both fields
 * are filled, posts them from a worker thread, stores the returned token and finishes the screen.
 * On failure it shows the reason in the error line. loading, error and enter are kept as fields so
 * that login can change these views after onCreate.
 */
package pt.inicial11.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Signs in with email and password. The token from the reply is kept in SecureStore and the screen
 * finishes, so the screen that opened it loads again as signed in.
 */
public class LoginActivity extends Activity {
    private ProgressBar loading;
    private TextView error;
    private Button enter;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(246,247,249)); Insets.apply(root);
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(8),dp(8),dp(16),dp(8)); bar.setBackgroundColor(Color.rgb(17,24,39));
        Button back = new Button(this); back.setText("‹"); back.setTextSize(28); back.setTextColor(Color.WHITE); back.setBackgroundColor(Color.TRANSPARENT); back.setContentDescription("Voltar"); back.setOnClickListener(v -> finish()); bar.addView(back,new LinearLayout.LayoutParams(dp(52),dp(48)));
        bar.addView(text("Iniciar sessão",20,Color.WHITE,true),new LinearLayout.LayoutParams(0,dp(48),1));
        // Unlike the other screens, this spinner starts hidden, because nothing loads until Entrar
        // is pressed.
        loading = new ProgressBar(this); loading.setIndeterminate(true); loading.setVisibility(View.GONE);
        ScrollView scroll = new ScrollView(this); LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(20),dp(24),dp(20),dp(32)); scroll.addView(content);
        content.addView(text("Entra com a tua conta 11Inicial.",16,Color.rgb(55,65,81),false),space(0,0,0,16));
        EditText email = new EditText(this); email.setSingleLine(true); email.setHint("Email"); email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); content.addView(email,space(0,0,0,8));
        EditText password = new EditText(this); password.setSingleLine(true); password.setHint("Palavra-passe"); password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); content.addView(password,space(0,0,0,12));
        // The email is trimmed, but the password is sent exactly as typed, spaces included.
        enter = new Button(this); enter.setAllCaps(false); enter.setText("Entrar"); enter.setTextColor(Color.WHITE); enter.setBackgroundColor(Color.rgb(228,30,43)); enter.setOnClickListener(v -> login(email.getText().toString().trim(), password.getText().toString()));
        content.addView(enter,new LinearLayout.LayoutParams(-1,dp(54)));
        // The error line stays hidden until a sign-in fails; pressing Entrar again retries.
        error = text("",14,Color.rgb(180,35,45),true); error.setVisibility(View.GONE); content.addView(error,space(0,12,0,0));
        root.addView(bar,new LinearLayout.LayoutParams(-1,dp(64))); root.addView(loading,new LinearLayout.LayoutParams(-1,dp(4))); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1)); setContentView(root);
    }

    private void login(String email, String password) {
        // Nothing is sent while either field is empty.
        if (email.isEmpty() || password.isEmpty()) { Toast.makeText(this,"Indica o email e a palavra-passe.",Toast.LENGTH_SHORT).show(); return; }
        // Disabling Entrar stops a second request while one runs. The previous error is hidden
        // before the new attempt.
        enter.setEnabled(false); error.setVisibility(View.GONE); loading.setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                JSONObject reply = new ApiClient(this).post("login", new JSONObject().put("email",email).put("password",password), false);
                // The reply must carry a token string. getString throws when it is missing, and
                // since that exception is not an ApiException, the catch shows the connection
                // message.
                new SecureStore(this).saveToken(reply.getString("token"));
                // The token is saved on the worker thread before finish is posted, so the screen
                // underneath finds it already stored.
                runOnUiThread(this::finish);
            } catch (Exception failure) {
                // The server's message explains a refused sign-in; anything else is a connection
                // problem.
                String message = failure instanceof ApiClient.ApiException ? failure.getMessage() : "Não foi possível entrar. Verifica a ligação e tenta novamente.";
                // The spinner is hidden and Entrar is re-enabled, so the user can correct the
                // fields and try again.
                runOnUiThread(() -> { loading.setVisibility(View.GONE); enter.setEnabled(true); error.setText(message); error.setVisibility(View.VISIBLE); });
            }
        }).start();
    }

    private TextView text(String value,int size,int color,boolean bold) { TextView view=new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); if(bold) view.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD); return view; }
    private LinearLayout.LayoutParams space(int l,int t,int r,int b) { LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2); params.setMargins(dp(l),dp(t),dp(r),dp(b)); return params; }
    private int dp(int value) { return Math.round(value*getResources().getDisplayMetrics().density); }
}
