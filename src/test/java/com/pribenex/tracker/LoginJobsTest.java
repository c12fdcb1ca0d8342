package com.pribenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.pribenex.tracker.database.TrackerDbAdapter;
import com.pribenex.tracker.database.sqldata.TrackerProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.xmpp.XmppServer;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
	private StandIns standIns;
	private Host host;

	@Before
	public void setUp() throws Exception {
		standIns = new StandIns();
		host = new Host();
	}

	@After
	public void tearDown() {
		host.close();
		standIns.close();
	}

	@Test
	public void publicCloudLogin() throws Exception {
		TrackerActivity main = Flows.loginPublic(host);
		System.out.println(host.dump());
		assertNotNull(main);
		ArrayList<TrackerProfile> list = new ArrayList<TrackerProfile>();
		TrackerDbAdapter.getInstance(host.app).getAllTrackerList(list, false);
		assertEquals(1, list.size());
	}

	@Test
	public void offline() throws Exception {
		assertNotNull(Flows.offline(host));
	}

	@Test
	public void privateCloudLogin() throws Exception {
		XmppServer priv = new XmppServer("localhost", 15222);
		priv.addUser("alice", "secret", "", "", "Alice");
		priv.addTracker("CT0101", "p1", "AAAA1111BBBB2222", "886900000001", "Car");
		priv.addTracker("CT0102", "p2", "AAAA1111BBBB3333", "886900000002", "Bike");
		priv.addRosterItem("alice", "CT0101", "Car");
		priv.addRosterItem("alice", "CT0102", "Bike");
		priv.start();
		try {
			host.launch(LoadActivity.class);
			LoginActivity login = host.waitFor(LoginActivity.class, 20000);
			assertNotNull(login);
			((Spinner) login.findViewById(R.id.spinnerSelectServer)).setSelection(1);
			host.pump(100);
			((EditText) login.findViewById(R.id.EditTextServerAddress)).setText("localhost");
			((EditText) login.findViewById(R.id.EditTextServerPort)).setText("15222");
			((EditText) login.findViewById(R.id.EditTextPrivateAccount)).setText("alice");
			((EditText) login.findViewById(R.id.EditTextPrivatePassword)).setText("secret");
			((Button) login.findViewById(R.id.buttonLogin)).performClick();
			TrackerActivity main = host.waitFor(TrackerActivity.class, 30000);
			System.out.println(host.dump());
			assertNotNull(main);
			ArrayList<TrackerProfile> list = new ArrayList<TrackerProfile>();
			TrackerDbAdapter.getInstance(host.app).getAllTrackerList(list, false);
			assertEquals(2, list.size());
		} finally {
			priv.stop();
		}
	}
}
