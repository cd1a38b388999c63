package com.driver.valuetech.driver_qimam;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Fuel petty-cash history (FuelHistoryFragment).
 */
public class FuelManagement extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fuel_management);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fuel_container, new FuelHistoryFragment()).commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Home finished itself when it opened this screen, so Back opens it again.
        startActivity(new Intent(FuelManagement.this, HomeActivity.class));
    }
}
