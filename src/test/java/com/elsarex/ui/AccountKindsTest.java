/*
 * Exercises the account kinds screen end to end and the card config parser on its own. The screen
 * tests open the screen through the test base and read its two labels. They wait for all six
 * pictures to load, then click rows and pictures and check which settings screen starts next and
 * which account_type extra it carries. The parser test feeds small XML strings to
 * CardConfig.readXML and checks both the parsed fields and which inputs give null.
 */
package com.elsarex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsarex.AppTest;
import com.elsarex.R;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.List;

/** The account kinds screen and the card config it reads. */
public class AccountKindsTest extends AppTest {
	/**
	 * The six picture views of the screen; the loading test polls each one in turn before reading
	 * any pixel.
	 */
	private static final int[] IMAGES = { R.id.image1, R.id.image2, R.id.image3, R.id.image4, R.id.image5,
			R.id.image6 };

	/**
	 * Returns null while the view has no drawable yet, so it can serve directly as a polling
	 * condition; any drawable that is set is assumed to be a BitmapDrawable.
	 */
	private static Bitmap bitmap(AccountSelectActivity kinds, int id) {
		BitmapDrawable d = (BitmapDrawable) ((ImageView) kinds.findViewById(id)).getDrawable();
		return d == null ? null : d.getBitmap();
	}

	@Test
	public void labelsListTheCardsAndPicturesComeFromTheConfigServer() {
		AccountSelectActivity kinds = accountKinds();
		assertEquals("Multi card、One card、Net recharge、Net card",
				((TextView) kinds.findViewById(R.id.lbl_santel_introduction)).getText().toString());
		assertEquals("Pro、ZFZ", ((TextView) kinds.findViewById(R.id.lbl_latest_notification)).getText().toString());
		for (int id : IMAGES) {
			// Pictures arrive asynchronously, so each one is polled until it is non-null before
			// sizes or pixels are read.
			waitFor("picture " + id, () -> bitmap(kinds, id) != null);
		}
		// the pictures are 120 x 60 solid shapes, each its own colour
		assertEquals(120, bitmap(kinds, R.id.image1).getWidth());
		// Colours are compared as opaque ARGB ints at an inner pixel, well away from the edges of
		// the 120 x 60 shape.
		assertEquals(0xFF2E9E44, bitmap(kinds, R.id.image5).getPixel(10, 10));
		assertEquals(0xFFC62828, bitmap(kinds, R.id.image6).getPixel(10, 10));
	}

	@Test
	public void rowsAndPicturesOpenTheirAccountScreens() {
		AccountSelectActivity kinds = accountKinds();
		// Each kind has a row and a picture that lead to the same screen: layout_stc and image3
		// both open the one card screen, layout_ab and image5 both carry "pro", and layout_050 and
		// image6 both carry "zfz".
		click(kinds, R.id.layout_stc);
		next(OnecardSettingsActivity.class);
		click(kinds, R.id.image3);
		next(OnecardSettingsActivity.class);
		click(kinds, R.id.layout_ab);
		assertEquals("pro", next(AccountSettingsActivity.class).getIntent().getStringExtra("account_type"));
		click(kinds, R.id.image5);
		assertEquals("pro", next(AccountSettingsActivity.class).getIntent().getStringExtra("account_type"));
		click(kinds, R.id.layout_050);
		assertEquals("zfz", next(AccountSettingsActivity.class).getIntent().getStringExtra("account_type"));
		click(kinds, R.id.image6);
		assertEquals("zfz", next(AccountSettingsActivity.class).getIntent().getStringExtra("account_type"));
		// The back button finishes the kinds screen itself rather than starting another one.
		click(kinds, R.id.bt_back);
		assertEquals(true, kinds.isFinishing());
	}

	private static List<ConfigBean> parse(String xml) {
		return new CardConfig().readXML(new ByteArrayInputStream(xml.getBytes()));
	}

	@Test
	public void cardWithoutNameAndBrokenXml() {
		List<ConfigBean> config = parse("<config><server type=\"t\" host=\"h\"><card><pic src=\"s\" /></card>"
				+ "</server></config>");
		// A card without a name attribute still parses, keeping the host and the pic source; the
		// missing attributes come back as null.
		assertEquals("h", config.get(0).host);
		assertNull(config.get(0).cards.get(0).name);
		assertEquals("s", config.get(0).cards.get(0).pics.get(0).src);
		assertNull(config.get(0).cards.get(0).pics.get(0).lang);
		// A card left unclosed makes readXML return null instead of a partial list, and so does a
		// pic placed directly under a server.
		assertNull(parse("<config><server><card></server></config>"));
		assertNull(parse("<config><server><pic src=\"s\" /></server></config>"));
		// An empty config root is valid and gives a non-null result.
		assertNotNull(parse("<config />"));
	}
}
