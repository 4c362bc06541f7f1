package com.quaneza.matrix.configracation;

import com.quaneza.matrix.configracation.tool.BaseActivity;

/**
 * Where DeviceList returns the user after it has been idle for comeBackRigisterTime.
 */
public class LoginActivity extends BaseActivity {
}
