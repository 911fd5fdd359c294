package br.com.obdaza.natidroidv2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void emptyUserOrPasswordAsksForBoth() throws Exception {
		Activity login = Driver.launch();

		login.findViewById(R.id.btnLogin).performClick();

		assertEquals("Informe usuário e senha", ShadowToast.getTextOfLatestToast());
	}
}
