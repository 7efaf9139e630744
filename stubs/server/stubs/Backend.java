/*
 * Stand-in for the app's PHP backend (Utils.URL + "<script>.php", shared/backend-contract.md):
 * every script as a form POST answered with the JSON the app parses, working on an in-memory
 * store loaded from seed.json. GCM pushes the backend would send are kept in an outbox per
 * registration id (takePushes), holding the "product" payload GCMIntentService.onMessage reads.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend implements HttpHandler {

	private static Backend shared;

	private static final String POLICY = "<html><head><title>Terms and conditions</title></head><body>"
			+ "<h2>Terms and conditions</h2><p>Carpooling connects riders with drivers who offer seats on their routes."
			+ " Riders pay the driver in points at the rate card of the city. Drivers confirm each booking and bill it"
			+ " at the end of the ride.</p><p>Your contact details are shared only with the people of your ride.</p></body></html>";

	private final HttpServer server;
	private final String url;

	private List<Map<String, String>> users, vehicles, accounts, rateCards, routes, rides, favs, bills, feedback;
	private Map<String, String> settings;
	/** user id → {regId, imei, email} */
	private final Map<String, String[]> devices = new HashMap<String, String[]>();
	/** driver id → "lat,lng" */
	private final Map<String, String> locations = new HashMap<String, String>();
	/**
	 * Registration id → pushes not yet taken, oldest first. Real GCM delivers each message to the
	 * device on its own. Here nothing reaches the app until takePushes removes and returns the
	 * whole list for that id.
	 */
	private final Map<String, List<String>> outbox = new HashMap<String, List<String>>();
	/** every push since reset: {user id, payload} */
	private final List<String[]> pushLog = new ArrayList<String[]>();
	private int nextId;
	/** scripts that answer HTTP 500, as a failing server does, until reset */
	private final Set<String> failing = new HashSet<String>();

	private Backend() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newFixedThreadPool(4, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "backend-stand-in");
				t.setDaemon(true);
				return t;
			}
		}));
		server.createContext("/", this);
		server.createContext("/maps/", new GoogleWebServices());
		int port = server.getAddress().getPort();
		url = "http://127.0.0.1:" + port + "/";
		reset();
		// started from a daemon thread, so that the server's dispatcher thread is a daemon too and
		// does not keep the JVM alive
		Thread starter = new Thread(new Runnable() {
			public void run() {
				server.start();
			}
		});
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("carpool.server", url);
		System.setProperty("carpool.places", url + "maps/api/place/autocomplete/json");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
	}

	public static synchronized Backend shared() {
		if (shared == null) {
			try {
				shared = new Backend();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return shared;
	}

	public String url() {
		return url;
	}

	/** Reloads seed.json and forgets everything made since, outboxes included. */
	public synchronized void reset() {
		JsonObject seed;
		try (InputStream in = Backend.class.getResourceAsStream("/seed.json")) {
			seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		users = table(seed, "users");
		vehicles = table(seed, "vehicles");
		accounts = table(seed, "accounts");
		rateCards = table(seed, "rate_cards");
		settings = row(seed.getAsJsonObject("settings"));
		routes = new ArrayList<Map<String, String>>();
		rides = new ArrayList<Map<String, String>>();
		favs = new ArrayList<Map<String, String>>();
		bills = new ArrayList<Map<String, String>>();
		feedback = new ArrayList<Map<String, String>>();
		devices.clear();
		locations.clear();
		outbox.clear();
		pushLog.clear();
		failing.clear();
		nextId = 101;
	}

	/** From now until reset, the named script (e.g. "getMyRides.php") fails with HTTP 500. */
	public synchronized void fail(String script) {
		failing.add(script);
	}

	/** Removes and returns, oldest first, the "product" payloads queued for this GCM registration id. */
	public synchronized List<String> takePushes(String registrationId) {
		alertDueRoutes();
		List<String> list = outbox.remove(registrationId);
		return list == null ? new ArrayList<String>() : list;
	}

	/** Every payload pushed to this user since the last reset (whether or not a device was registered). */
	public synchronized List<String> pushesFor(String userId) {
		alertDueRoutes();
		List<String> list = new ArrayList<String>();
		for (String[] p : pushLog)
			if (p[0].equals(userId))
				list.add(p[1]);
		return list;
	}

	// ---- HTTP ----

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		byte[] body;
		String type = "application/json; charset=utf-8";
		int code = 200;
		if (path.startsWith("/images/")) {
			body = png(name);
			type = "image/png";
		} else if (name.equals("policy.php")) {
			body = POLICY.getBytes(StandardCharsets.UTF_8);
			type = "text/html; charset=utf-8";
		} else {
			Map<String, String> p = form(ex.getRequestURI().getRawQuery());
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			InputStream in = ex.getRequestBody();
			for (int n; (n = in.read(buf)) > 0;)
				raw.write(buf, 0, n);
			p.putAll(form(new String(raw.toByteArray(), StandardCharsets.UTF_8)));
			JsonElement reply;
			boolean down = false;
			try {
				synchronized (this) {
					down = failing.contains(name);
					reply = down ? null : call(name, p);
				}
			} catch (RuntimeException e) {
				reply = reply("Error", "Invalid request");
			}
			if (down) {
				code = 500;
				body = "Internal Server Error".getBytes(StandardCharsets.UTF_8);
			} else if (reply == null) {
				code = 404;
				body = "{\"Response\":\"Error\",\"ResponseType\":\"No such script\"}".getBytes(StandardCharsets.UTF_8);
			} else {
				body = reply.toString().getBytes(StandardCharsets.UTF_8);
			}
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> form(String s) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		if (s == null || s.isEmpty())
			return p;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				p.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return p;
	}

	private static byte[] png(String name) throws IOException {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = new Color(name.hashCode() & 0xFFFFFF).getRGB();
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 64; y++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---- scripts ----

	private JsonElement call(String name, Map<String, String> p) {
		if (name.equals("UserLogin.php") || name.equals("DriverLogin.php")) {
			Map<String, String> u = find(users, "username", p.get("username"));
			if (u == null)
				return reply("Error", "User  does not exists");
			if (!u.get("password").equals(p.get("password")))
				return reply("Error", "Password does not match");
			JsonObject o = reply("OK", "Successfully login");
			o.addProperty("Userid", u.get("user_id"));
			o.addProperty("user_emergency_contact", u.get("user_emergency_contact"));
			if (name.equals("DriverLogin.php")) {
				Map<String, String> v = find(vehicles, "user_id", u.get("user_id"));
				o.addProperty("user_type", u.get("user_type"));
				o.addProperty("userimage", img(u.get("user_image")));
				o.addProperty("Username", u.get("username"));
				o.addProperty("vehicle_status", v != null);
				if (v != null) {
					o.addProperty("vehicle_id", v.get("vehicle_id"));
					o.addProperty("no_of_seats", v.get("number_of_seats"));
				}
			}
			return o;
		}
		if (name.equals("forgot_password_mobile.php")) {
			Map<String, String> u = find(users, "user_email_address", p.get("email_id"));
			return u == null ? reply("Error", "No account is registered with this email address")
					: reply("OK", "Your password has been sent to " + u.get("user_email_address"));
		}
		if (name.equals("changePassword.php")) {
			Map<String, String> u = find(users, "user_id", p.get("user_id"));
			if (u == null || !u.get("password").equals(p.get("oldPassword")))
				return reply("Error", "Old password does not match");
			u.put("password", p.get("newPassword"));
			return reply("ok", "Password changed successfully");
		}
		if (name.equals("userProfile.php")) {
			Map<String, String> u = find(users, "user_id", p.get("user_id"));
			if (u == null)
				return reply("Error", "User not found");
			JsonObject o = obj(u, "username", "user_full_name", "languages", "user_email_address", "user_contact_number", "address",
					"user_gender", "user_comapany_name", "user_designation", "user_hobbies");
			o.addProperty("user_image", img(u.get("user_image")));
			return o;
		}
		if (name.equals("updateUserinformation.php")) {
			Map<String, String> u = find(users, "user_id", p.get("user_id"));
			if (u == null)
				return reply("Error", "User not found");
			Map<String, String> other = find(users, "username", p.get("username"));
			if (other != null && other != u)
				return reply("Error", "Username already exists");
			boolean renamed = !u.get("username").equals(p.get("username"));
			u.put("username", p.get("username"));
			u.put("user_contact_number", p.get("contactnumber"));
			u.put("address", p.get("address"));
			JsonObject o = reply("ok", renamed ? "Profile updated, please login again" : "Profile updated successfully");
			o.addProperty("unupdate", renamed ? "true" : "false");
			return o;
		}
		if (name.equals("vehicleDetails.php")) {
			Map<String, String> v = find(vehicles, "user_id", p.get("user_id"));
			if (v == null)
				return reply("Error", "No vehicle found");
			JsonObject o = reply("ok", "Vehicle details");
			JsonObject vo = obj(v, "vehicle_type", "number_of_seats", "vehicle_model", "Ac_type", "vehicle_number");
			vo.addProperty("image1", img(v.get("image1")));
			vo.addProperty("image2", img(v.get("image2")));
			o.add("vehicle", vo);
			return o;
		}
		if (name.equals("accountDetails.php")) {
			Map<String, String> a = find(accounts, "user_id", p.get("userid"));
			if (a == null)
				return reply("Error", "No account found");
			JsonObject o = reply("OK", "");
			o.add("ResponseType", obj(a, "account_id", "account_name", "available_balance"));
			return o;
		}
		if (name.equals("help_query.php")) {
			JsonObject o = reply("OK", "Help contacts");
			o.addProperty("email_id", settings.get("email_id"));
			o.addProperty("Mobile", settings.get("Mobile"));
			return o;
		}
		if (name.equals("city.php")) {
			JsonArray a = new JsonArray();
			for (Map<String, String> r : rateCards)
				if (!a.contains(new JsonPrimitive(r.get("city"))))
					a.add(r.get("city"));
			JsonObject o = new JsonObject();
			o.add("city", a);
			return o;
		}
		if (name.equals("RateCard.php")) {
			for (Map<String, String> r : rateCards)
				if (r.get("city").equals(p.get("city")) && r.get("car_type").equalsIgnoreCase(p.get("carType"))) {
					JsonObject o = reply("OK", "");
					o.add("ResponseType", obj(r, "day_charge", "night_charge", "minimum_distance", "minimum_wait_time",
							"waiting_charge_day", "waiting_charge_night", "fix_charges_day", "fix_charges_night"));
					return o;
				}
			return reply("Error", "Rate card not available");
		}
		if (name.equals("registergcm.php")) {
			String user = s(p, "user_id"), regId = s(p, "regId");
			for (Iterator<String[]> it = devices.values().iterator(); it.hasNext();)
				if (it.next()[0].equals(regId))
					it.remove();
			if (user.isEmpty())
				return reply("OK", "Device unregistered");
			String[] old = devices.put(user, new String[] { regId, s(p, "imei"), s(p, "email") });
			if (old != null && !old[0].equals(regId) && !old[1].equals(s(p, "imei")))
				queue(old[0], user, "{\"Request type\":\"gcm logout\"}");
			queue(regId, user, "Connected to server");
			return reply("OK", "Device registered");
		}
		if (name.equals("getRidesList.php"))
			return ridesList(p);
		if (name.equals("getRideDetails.php")) {
			JsonArray list = new JsonArray();
			for (Map<String, String> r : rides)
				if (r.get("route_id").equals(p.get("route_id"))) {
					Map<String, String> u = find(users, "user_id", r.get("user_id"));
					JsonObject o = obj(r, "ride_id", "user_id", "pickup_latlong", "pickup_name", "pickup_time", "dropping_latlong",
							"dropping_name", "dropping_time", "waiting_time", "no_of_persons", "charges", "distance", "status", "confirm_status");
					o.addProperty("user_full_name", u.get("user_full_name"));
					o.addProperty("user_image", img(u.get("user_image")));
					list.add(o);
				}
			JsonObject o = list.size() == 0 ? reply("Error", "No users have booked this ride") : reply("ok", "Ride details");
			o.add("list", list);
			return o;
		}
		if (name.equals("addnewRide.php")) {
			Map<String, String> route = find(routes, "route_id", p.get("route_id"));
			if (route == null || !route.get("status").equals("-1"))
				return reply("Error", "This ride is no longer available");
			if (route.get("user_id").equals(p.get("user_id")))
				return reply("Error", "You cannot book your own ride");
			for (Map<String, String> r : rides)
				if (r.get("route_id").equals(route.get("route_id")) && r.get("user_id").equals(p.get("user_id")))
					return reply("Error", "You have already booked this ride");
			int seats = Integer.parseInt(p.get("no_of_persons").trim()), avail = Integer.parseInt(route.get("avail_seats"));
			if (seats <= 0 || seats > avail)
				return reply("Error", "Only " + avail + " seats are available");
			route.put("avail_seats", "" + (avail - seats));
			Map<String, String> r = map("ride_id", "" + nextId++, "route_id", route.get("route_id"), "user_id", p.get("user_id"), "pickup_name",
					s(p, "pickup_name"), "pickup_latlong", s(p, "pickup_latlng"), "pickup_time", norm(s(p, "pickup_time")), "dropping_name",
					s(p, "droping_name"), "dropping_latlong", s(p, "droping_latlng"), "dropping_time", "", "waiting_time", "00:00:00",
					"no_of_persons", "" + seats, "charges", "0", "distance", s(p, "distance"), "status", "-1", "confirm_status", "0", "favourites",
					"0", "date", now(), "google_id", route.get("google_route_id"), "start_location", "");
			rides.add(r);
			push(route.get("user_id"), "gcm request", "user_id", r.get("user_id"), "ride_id", r.get("ride_id"));
			return reply("OK", "Your ride is booked. The driver will confirm it.");
		}
		if (name.equals("getMyRides.php")) {
			String st = status(p.get("status"));
			List<JsonElement> list = new ArrayList<JsonElement>();
			for (Map<String, String> r : rides)
				if (r.get("user_id").equals(p.get("user_id")) && (st == null || st.equals(r.get("status"))))
					list.add(obj(r, "pickup_name", "pickup_latlong", "dropping_name", "dropping_latlong", "pickup_time", "date", "status",
							"ride_id", "favourites"));
			return page(list, p);
		}
		if (name.equals("deleteMyRide.php")) {
			Map<String, String> r = find(rides, "ride_id", p.get("ride_id"));
			if (r == null || !r.get("user_id").equals(p.get("user_id")))
				return reply("Error", "Ride not found");
			if (!r.get("status").equals("1"))
				return reply("Confirm", "This ride is not completed yet. Do you want to cancel it?");
			rides.remove(r);
			return reply("OK", "Ride deleted successfully");
		}
		if (name.equals("cancelCurrentRide.php")) {
			Map<String, String> r = find(rides, "ride_id", p.get("ride_id"));
			if (r == null || !r.get("user_id").equals(p.get("user_id")))
				return reply("Error", "Ride not found");
			Map<String, String> route = dropRide(r);
			push(route.get("user_id"), "gcm cancel", "userid", r.get("user_id"));
			return reply("OK", "Ride cancelled successfully");
		}
		if (name.equals("getMyRideDetails.php")) {
			Map<String, String> r = find(rides, "ride_id", p.get("ride_id"));
			if (r == null)
				return reply("Error", "Ride not found");
			Map<String, String> route = find(routes, "route_id", r.get("route_id"));
			Map<String, String> d = find(users, "user_id", route.get("user_id"));
			JsonObject o = obj(r, "pickup_name", "pickup_time", "dropping_name", "dropping_time", "waiting_time", "no_of_persons", "charges",
					"distance", "date", "pickup_latlong", "dropping_latlong", "google_id", "confirm_status");
			o.addProperty("user_image", img(d.get("user_image")));
			o.addProperty("driver_name", d.get("user_full_name"));
			o.addProperty("vehicle_number", vehicle(d, "vehicle_number"));
			o.addProperty("driver_id", d.get("user_id"));
			o.addProperty("driver_mobile", d.get("user_contact_number"));
			JsonArray list = new JsonArray();
			list.add(o);
			JsonObject res = reply("ok", "Ride details");
			res.add("list", list);
			return res;
		}
		if (name.equals("getDriverLocation.php")) {
			String at = locations.get(p.get("user_id"));
			if (at == null)
				return reply("Error", "Driver location is not available");
			JsonObject o = reply("ok", "Driver location"), ll = new JsonObject();
			ll.addProperty("latitude", at.split(",")[0]);
			ll.addProperty("longitude", at.split(",")[1]);
			o.add("Response Type", ll);
			return o;
		}
		if (name.equals("sendNotificationToDriver.php")) {
			Map<String, String> r = find(rides, "ride_id", p.get("ride_id"));
			if (r == null)
				return reply("Error", "Ride not found");
			push(find(routes, "route_id", r.get("route_id")).get("user_id"), "gcm request", "user_id", r.get("user_id"), "ride_id", r.get("ride_id"));
			return reply("ok", "Your request has been sent to the driver");
		}
		if (name.equals("getFavourites.php")) {
			List<JsonElement> list = new ArrayList<JsonElement>();
			if ("1".equals(p.get("user_type"))) {
				for (Map<String, String> r : routes)
					if (r.get("user_id").equals(p.get("user_id")) && r.get("favourites").equals("1"))
						list.add(obj(r, "source_name", "source_latlong", "destination_name", "destination_latlong", "time_start", "date",
								"status", "route_id", "favourites"));
			} else {
				for (Map<String, String> f : favs)
					if (f.get("user_id").equals(p.get("user_id")))
						list.add(obj(f, "fav_id", "source_latlng", "source_name", "destination_latlng", "destination_name", "google_id",
								"distance"));
			}
			return page(list, p);
		}
		if (name.equals("addFavourites.php")) {
			boolean add = "1".equals(p.get("flag"));
			if ("1".equals(p.get("user_type"))) {
				Map<String, String> r = find(routes, "route_id", p.get("route_id"));
				if (r == null)
					return reply("Error", "route not found");
				r.put("favourites", add ? "1" : "0");
				return reply("OK", add ? "route added to favourites" : "route removed from favourites");
			}
			if (!add) {
				Map<String, String> f = find(favs, "fav_id", p.get("favid"));
				if (f == null || !f.get("user_id").equals(p.get("user_id")))
					return reply("Error", "Favourite not found");
				favs.remove(f);
				Map<String, String> r = find(rides, "ride_id", f.get("ride_id"));
				if (r != null)
					r.put("favourites", "0");
				return reply("OK", "Removed from favourites");
			}
			Map<String, String> r = find(rides, "ride_id", p.get("ride_id"));
			if (r == null)
				return reply("Error", "Ride not found");
			if (r.get("favourites").equals("1"))
				return reply("Error", "This ride is already in your favourites");
			r.put("favourites", "1");
			favs.add(map("fav_id", "" + nextId++, "user_id", r.get("user_id"), "source_name", r.get("pickup_name"), "source_latlng",
					r.get("pickup_latlong"), "destination_name", r.get("dropping_name"), "destination_latlng", r.get("dropping_latlong"), "google_id",
					r.get("google_id"), "distance", r.get("distance"), "ride_id", r.get("ride_id")));
			return reply("OK", "Added to favourites");
		}
		if (name.equals("getRideDriverDetails.php")) {
			Map<String, String> r = find(rides, "ride_id", p.get("ride_id"));
			if (r == null)
				return reply("Error", "Ride not found");
			Map<String, String> d = find(users, "user_id", find(routes, "route_id", r.get("route_id")).get("user_id"));
			JsonObject data = obj(r, "pickup_name", "dropping_name", "pickup_time");
			data.addProperty("driver_name", d.get("user_full_name"));
			data.addProperty("vehicle_number", vehicle(d, "vehicle_number"));
			data.addProperty("driver_mobile", d.get("user_contact_number"));
			data.addProperty("driver_image", img(d.get("user_image")));
			JsonObject o = reply("OK", "Driver details");
			o.add("data", data);
			return o;
		}
		if (name.equals("sendStartConfirmation.php")) {
			Map<String, String> r = find(rides, "ride_id", p.get("ride_id"));
			if (r == null)
				return reply("Error", "Ride not found");
			String driver = find(routes, "route_id", r.get("route_id")).get("user_id");
			boolean yes = "1".equals(p.get("flag"));
			if (yes)
				r.put("status", "0");
			else
				dropRide(r);
			push(driver, "gcm startconfirm", "ride_id", r.get("ride_id"), "flag", yes ? "1" : "0");
			return reply("OK", yes ? "Your ride has started" : "Your ride has been deleted");
		}
		if (name.equals("sendEndConfirmation.php")) {
			Map<String, String> b = find(bills, "invoice_id", p.get("invoice_id"));
			if (b == null)
				return reply("Error", "Bill not found");
			if (b.get("confirmed").equals("1"))
				return reply("Error", "This bill is already paid");
			b.put("confirmed", "1");
			double total = Double.parseDouble(b.get("total_charges"));
			Map<String, String> from = find(accounts, "user_id", b.get("user_id")), to = find(accounts, "user_id", b.get("driver_id"));
			if (from != null)
				from.put("available_balance", num(Double.parseDouble(from.get("available_balance")) - total));
			if (to != null)
				to.put("available_balance", num(Double.parseDouble(to.get("available_balance")) + total));
			String who = find(users, "user_id", b.get("user_id")).get("user_full_name");
			push(b.get("driver_id"), "gcm billupdate", "response", who + " paid " + b.get("total_charges") + " points for the ride");
			return reply("OK", "Payment of " + b.get("total_charges") + " points done");
		}
		if (name.equals("getDriverDetails.php")) {
			Map<String, String> d = find(users, "user_id", p.get("driver_id"));
			if (d == null)
				return reply("Error", "Driver not found");
			JsonObject o = reply("OK", "Driver details"), dd = obj(d, "user_full_name");
			dd.addProperty("vehicle_number", vehicle(d, "vehicle_number"));
			dd.addProperty("user_image", img(d.get("user_image")));
			o.add("driver_details", dd);
			return o;
		}
		if (name.equals("sendDriverFeedback.php")) {
			if (find(users, "user_id", p.get("driver_id")) == null)
				return reply("Error", "Driver not found");
			Map<String, String> f = new LinkedHashMap<String, String>();
			for (String k : new String[] { "user_id", "driver_id", "feedback", "ratings", "vehicle_rating", "vehicle_status" })
				f.put(k, s(p, k));
			Double.parseDouble(f.get("ratings"));
			feedback.add(f);
			return reply("OK", "Thank you for your feedback");
		}
		if (name.equals("addnewRoute.php"))
			return addRoute(p);
		if (name.equals("getMyRoutes.php")) {
			String st = status(p.get("status"));
			List<JsonElement> list = new ArrayList<JsonElement>();
			for (Map<String, String> r : routes)
				if (r.get("user_id").equals(p.get("user_id")) && (st == null || st.equals(r.get("status"))))
					list.add(obj(r, "source_name", "source_latlong", "destination_name", "destination_latlong", "time_start", "date", "status",
							"route_id", "favourites"));
			JsonObject o = page(list, p);
			o.addProperty("list_of_routes", "" + list.size());
			return o;
		}
		if (name.equals("deleteMyRoute.php")) {
			Map<String, String> route = find(routes, "route_id", p.get("route_id"));
			if (route == null)
				return reply("Error", "Route not found");
			for (Map<String, String> r : new ArrayList<Map<String, String>>(rides))
				if (r.get("route_id").equals(route.get("route_id"))) {
					rides.remove(r);
					push(r.get("user_id"), "gcm delete", "route_id", route.get("route_id"), "response", "Your ride from " + route.get("source_name")
							+ " to " + route.get("destination_name") + " has been cancelled by the driver");
				}
			routes.remove(route);
			return reply("OK", "route deleted successfully");
		}
		if (name.equals("changeStatus.php")) {
			Map<String, String> route = find(routes, "route_id", p.get("route_id"));
			if (route == null || !route.get("status").equals("-1"))
				return reply("Error", "route cannot be started");
			route.put("status", "0");
			long late = System.currentTimeMillis() - time(route.get("time_start"));
			for (Map<String, String> r : rides)
				if (r.get("route_id").equals(route.get("route_id"))) {
					push(r.get("user_id"), "gcm current", "route_id", route.get("route_id"), "response", "Your ride from " + route.get("source_name")
							+ " to " + route.get("destination_name") + " has started");
					if (Math.abs(late) > 15 * 60000L)
						push(r.get("user_id"), "gcm user_alert", "route_id", route.get("route_id"), "message", "The driver started at a different time",
								"time", new SimpleDateFormat("HH:mm").format(new Date()));
				}
			return reply("ok", "route is now current");
		}
		if (name.equals("getMyCurrentRoute.php")) {
			Map<String, String> route = currentRoute(p.get("user_id"));
			if (route == null)
				return reply("Error", "No current route");
			JsonObject o = reply("ok", "Current route");
			o.add("route_data", obj(route, "route_id", "source_name", "destination_name", "time_start", "date", "status"));
			return o;
		}
		if (name.equals("endMyRoute.php")) {
			Map<String, String> route = find(routes, "route_id", p.get("route_id"));
			if (route == null)
				return reply("Error", "route not found");
			route.put("status", "1");
			return reply("ok", "route completed successfully");
		}
		if (name.equals("LocationUpdation.php")) {
			String driver = s(p, "user_id"), at = s(p, "latitude") + "," + s(p, "longitude");
			locations.put(driver, at);
			Map<String, String> route = currentRoute(driver);
			if (route != null) {
				// the nearest named point of the running route stands for the place name
				Map<String, String> named = new LinkedHashMap<String, String>();
				named.put(route.get("source_latlong"), route.get("source_name"));
				named.put(route.get("destination_latlong"), route.get("destination_name"));
				for (Map<String, String> r : rides)
					if (r.get("route_id").equals(route.get("route_id"))) {
						named.put(r.get("pickup_latlong"), r.get("pickup_name"));
						named.put(r.get("dropping_latlong"), r.get("dropping_name"));
					}
				String place = "";
				double best = Double.MAX_VALUE;
				for (Map.Entry<String, String> e : named.entrySet())
					if (meters(at, e.getKey()) < best) {
						best = meters(at, e.getKey());
						place = e.getValue();
					}
				Map<String, String> d = find(users, "user_id", driver);
				JsonObject dd = new JsonObject();
				dd.addProperty("driver_name", d.get("user_full_name"));
				dd.addProperty("driver_image", img(d.get("user_image")));
				for (Map<String, String> r : rides)
					if (r.get("route_id").equals(route.get("route_id")) && r.get("confirm_status").equals("1") && !r.get("status").equals("1")) {
						JsonObject m = new JsonObject();
						m.addProperty("Request type", "gcm location");
						m.addProperty("driver_location", at);
						m.addProperty("location_name", place);
						m.addProperty("distance", "" + Math.round(meters(at, r.get("pickup_latlong"))));
						m.add("driver_details", dd);
						send(r.get("user_id"), m.toString());
					}
			}
			return reply("OK", "Location updated");
		}
		if (name.equals("getRideUserDetails.php")) {
			Map<String, String> r = find(rides, "ride_id", p.get("ride_id"));
			if (r == null)
				return reply("Error", "Ride not found");
			Map<String, String> u = find(users, "user_id", r.get("user_id"));
			JsonObject ud = obj(u, "user_full_name", "user_gender", "address", "user_comapany_name");
			for (String k : new String[] { "pickup_name", "dropping_name", "pickup_time", "dropping_latlong" })
				ud.addProperty(k, r.get(k));
			ud.addProperty("userid", u.get("user_id"));
			ud.addProperty("user_image", img(u.get("user_image")));
			JsonObject o = new JsonObject();
			o.add("user_details", ud);
			return o;
		}
		if (name.equals("confirmRide.php")) {
			Map<String, String> r = find(rides, "ride_id", p.get("ride_id"));
			if (r == null)
				return reply("Error", "This booking no longer exists");
			if ("1".equals(p.get("confirm_flag"))) {
				r.put("confirm_status", "1");
				push(r.get("user_id"), "gcm confirm", "status", "1", "user_id", r.get("user_id"), "ride_id", r.get("ride_id"));
				return reply("ok", "Passenger added");
			}
			Map<String, String> d = find(users, "user_id", dropRide(r).get("user_id"));
			JsonObject m = new JsonObject();
			m.addProperty("Request type", "gcm confirm");
			m.addProperty("status", "0");
			m.add("ride_data", obj(r, "pickup_name", "pickup_time", "dropping_name"));
			m.addProperty("driver_name", d.get("user_full_name"));
			m.addProperty("driver_image", img(d.get("user_image")));
			send(r.get("user_id"), m.toString());
			return reply("ok", "Passenger declined");
		}
		if (name.equals("getStartConfirmation.php")) {
			Map<String, String> r = rideOf(p);
			if (r == null || !r.get("status").equals("-1"))
				return reply("Error", "No booking of this passenger is waiting to start");
			r.put("status", "0");
			r.put("start_location", s(p, "location"));
			r.put("start_time", s(p, "time"));
			push(r.get("user_id"), "gcm start", "user_id", r.get("user_id"), "ride_id", r.get("ride_id"));
			return reply("ok", "Start confirmation sent to the passenger");
		}
		if (name.equals("generateBill.php") || name.equals("getEndConfirmation.php")) {
			Map<String, String> r = rideOf(p);
			if (r == null || r.get("status").equals("1"))
				return reply("Error", "No running ride of this passenger");
			Map<String, String> b = bill(p, r);
			if (name.equals("generateBill.php")) {
				JsonObject o = reply("ok", "Bill generated");
				for (Map.Entry<String, String> e : b.entrySet())
					o.addProperty(e.getKey(), e.getValue());
				return o;
			}
			String driver = find(routes, "route_id", r.get("route_id")).get("user_id");
			b.putAll(map("invoice_id", "" + nextId++, "ride_id", r.get("ride_id"), "route_id", r.get("route_id"), "user_id", r.get("user_id"),
					"driver_id", driver, "location", s(p, "location"), "time", s(p, "time"), "confirmed", "0"));
			bills.add(b);
			r.put("status", "1");
			r.put("dropping_time", norm(s(p, "time")));
			r.put("waiting_time", b.get("waiting_time"));
			r.put("charges", b.get("total_charges"));
			JsonObject m = new JsonObject();
			m.addProperty("Request type", "gcm bill");
			m.add("billdate", obj(b, "pickup_location", "dropping_location", "distance", "no_seats", "waiting_time", "total_charges"));
			m.add("request_data", obj(b, "invoice_id", "driver_id"));
			send(r.get("user_id"), m.toString());
			return reply("ok", "Bill sent to the passenger");
		}
		return null;
	}

	private JsonObject ridesList(Map<String, String> p) {
		long when = time(s(p, "date"));
		boolean match = "match".equals(p.get("type"));
		List<JsonElement> list = new ArrayList<JsonElement>();
		for (Map<String, String> route : routes) {
			if (!route.get("status").equals("-1") || route.get("user_id").equals(p.get("user_id")) || Integer.parseInt(route.get("avail_seats")) <= 0)
				continue;
			if (when > 0 && !day(when).equals(day(time(route.get("time_start")))))
				continue;
			// the route's path: source, the sampled nodes, destination
			List<String> path = new ArrayList<String>();
			path.add(route.get("source_latlong"));
			String[] lat = route.get("node_lat").split(","), lng = route.get("node_long").split(",");
			for (int i = 0; i < Math.min(lat.length, lng.length); i++)
				if (!lat[i].trim().isEmpty())
					path.add(lat[i].trim() + "," + lng[i].trim());
			path.add(route.get("destination_latlong"));
			double[] from = along(path, s(p, "source_location")), to = along(path, s(p, "destination_location"));
			if (match && (from[1] > 3000 || to[1] > 3000 || from[0] > to[0]))
				continue;
			Map<String, String> d = find(users, "user_id", route.get("user_id"));
			JsonObject o = new JsonObject();
			o.addProperty("driver_id", d.get("user_id"));
			o.addProperty("route_id", route.get("route_id"));
			o.addProperty("driver_name", d.get("user_full_name"));
			o.addProperty("languages", d.get("languages"));
			o.addProperty("driver_image", img(d.get("user_image")));
			o.addProperty("driver_hobbies", d.get("user_hobbies"));
			o.addProperty("avail_seats", route.get("avail_seats"));
			o.addProperty("rating", rating(d.get("user_id")));
			o.addProperty("vehicle_type", vehicle(d, "vehicle_type"));
			o.addProperty("vehicle_model", vehicle(d, "vehicle_model"));
			o.addProperty("distance", "" + Math.round(from[1]));
			o.addProperty("vehicle_number", vehicle(d, "vehicle_number"));
			o.addProperty("gender", d.get("user_gender"));
			o.addProperty("time_start", route.get("time_start"));
			list.add(o);
		}
		return page(list, p);
	}

	private JsonObject addRoute(Map<String, String> p) {
		Map<String, String> r = new LinkedHashMap<String, String>();
		if ("fav".equals(p.get("type"))) {
			Map<String, String> src = find(routes, "route_id", p.get("route_id"));
			if (src == null)
				return reply("Error", "Favourite route not found");
			for (String k : new String[] { "user_id", "source_latlong", "source_name", "destination_latlong", "destination_name", "google_route_id",
					"node_lat", "node_long" })
				r.put(k, src.get(k));
		} else {
			for (String k : new String[] { "user_id", "source_latlong", "source_name", "destination_latlong", "destination_name", "google_route_id",
					"node_lat", "node_long" })
				r.put(k, s(p, k));
		}
		Integer.parseInt(r.get("google_route_id"));
		Integer.parseInt(s(p, "avail_seats"));
		r.put("time_start", norm(s(p, "travelling_time")));
		long t = time(r.get("time_start"));
		for (Map<String, String> o : routes)
			if (o.get("user_id").equals(r.get("user_id")) && !o.get("status").equals("1") && Math.abs(time(o.get("time_start")) - t) < 3600000L)
				return reply("Not-Allow", "You already have a route at this time");
		r.put("route_id", "" + nextId++);
		r.put("avail_seats", s(p, "avail_seats"));
		r.put("date", now());
		r.put("status", "-1");
		r.put("favourites", "0");
		r.put("alerted", "0");
		routes.add(r);
		return reply("ok", "Route added successfully");
	}

	/** Price of a ride by the rate card of the driver's city and car type (day 06:00-22:00, else night). */
	private Map<String, String> bill(Map<String, String> p, Map<String, String> r) {
		double km;
		if (s(p, "distance").isEmpty() || Double.parseDouble(s(p, "distance")) == 0) {
			String start = r.get("start_location").isEmpty() ? r.get("pickup_latlong") : r.get("start_location");
			km = meters(start, s(p, "location").isEmpty() ? r.get("dropping_latlong") : s(p, "location")) / 1000;
		} else
			km = Double.parseDouble(s(p, "distance"));
		km = Math.round(km * 100) / 100.0;
		int seats = Integer.parseInt(s(p, "no_seats").trim());
		String[] w = s(p, "waiting_time").split(":");
		int wait = w.length > 1 ? Integer.parseInt(w[0]) * 60 + Integer.parseInt(w[1]) : 0;
		Map<String, String> d = find(users, "user_id", find(routes, "route_id", r.get("route_id")).get("user_id"));
		Map<String, String> card = null;
		for (Map<String, String> c : rateCards)
			if (c.get("car_type").equalsIgnoreCase(vehicle(d, "vehicle_type")) && (card == null || c.get("city").equals(d.get("city"))))
				card = c;
		if (card == null)
			card = rateCards.get(0);
		Calendar cal = Calendar.getInstance();
		long at = time(s(p, "time"));
		if (at > 0)
			cal.setTimeInMillis(at);
		String when = cal.get(Calendar.HOUR_OF_DAY) >= 6 && cal.get(Calendar.HOUR_OF_DAY) < 22 ? "day" : "night";
		double charges = Double.parseDouble(card.get("fix_charges_" + when))
				+ Math.max(0, km - Double.parseDouble(card.get("minimum_distance"))) * Double.parseDouble(card.get(when + "_charge"))
				+ Math.max(0, wait - Double.parseDouble(card.get("minimum_wait_time"))) * Double.parseDouble(card.get("waiting_charge_" + when));
		return map("pickup_location", r.get("pickup_name"), "dropping_location", r.get("dropping_name"), "no_seats", "" + seats, "waiting_time",
				s(p, "waiting_time"), "distance", num(km), "charges", num(charges), "total_charges", num(charges * seats));
	}

	// ---- pushes ----

	private void push(String userId, String type, String... kv) {
		JsonObject m = new JsonObject();
		m.addProperty("Request type", type);
		for (int i = 0; i < kv.length; i += 2)
			m.addProperty(kv[i], kv[i + 1]);
		send(userId, m.toString());
	}

	private void send(String userId, String payload) {
		String[] dev = devices.get(userId);
		if (dev != null)
			queue(dev[0], userId, payload);
		else
			pushLog.add(new String[] { userId, payload });
	}

	private void queue(String regId, String userId, String payload) {
		pushLog.add(new String[] { userId, payload });
		List<String> list = outbox.get(regId);
		if (list == null)
			outbox.put(regId, list = new ArrayList<String>());
		list.add(payload);
	}

	/** The pre-start reminder: "gcm alert" to the driver once a route is due within 15 minutes. */
	private void alertDueRoutes() {
		long now = System.currentTimeMillis();
		for (Map<String, String> r : routes) {
			long t = time(r.get("time_start"));
			if (r.get("status").equals("-1") && r.get("alerted").equals("0") && t >= now && t - now <= 15 * 60000L) {
				r.put("alerted", "1");
				push(r.get("user_id"), "gcm alert", "route_id", r.get("route_id"));
			}
		}
	}

	// ---- store helpers ----

	private static List<Map<String, String>> table(JsonObject seed, String name) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (JsonElement e : seed.getAsJsonArray(name))
			list.add(row(e.getAsJsonObject()));
		return list;
	}

	private static Map<String, String> row(JsonObject o) {
		Map<String, String> r = new LinkedHashMap<String, String>();
		for (Map.Entry<String, JsonElement> e : o.entrySet())
			r.put(e.getKey(), e.getValue().getAsString());
		return r;
	}

	private static Map<String, String> map(String... kv) {
		Map<String, String> r = new LinkedHashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			r.put(kv[i], kv[i + 1]);
		return r;
	}

	private static Map<String, String> find(List<Map<String, String>> table, String key, String value) {
		for (Map<String, String> r : table)
			if (r.get(key) != null && r.get(key).equals(value))
				return r;
		return null;
	}

	private Map<String, String> currentRoute(String driver) {
		Map<String, String> cur = null;
		for (Map<String, String> r : routes)
			if (r.get("user_id").equals(driver) && r.get("status").equals("0"))
				cur = r;
		return cur;
	}

	/** The passenger's (user_id) booking on route_id that is not completed yet. */
	private Map<String, String> rideOf(Map<String, String> p) {
		for (Map<String, String> r : rides)
			if (r.get("route_id").equals(p.get("route_id")) && r.get("user_id").equals(p.get("user_id")) && !r.get("status").equals("1"))
				return r;
		return null;
	}

	/** Removes a booking and gives its seats back to the route; returns the route. */
	private Map<String, String> dropRide(Map<String, String> r) {
		rides.remove(r);
		Map<String, String> route = find(routes, "route_id", r.get("route_id"));
		route.put("avail_seats", "" + (Integer.parseInt(route.get("avail_seats")) + Integer.parseInt(r.get("no_of_persons"))));
		return route;
	}

	private String vehicle(Map<String, String> driver, String key) {
		Map<String, String> v = find(vehicles, "user_id", driver.get("user_id"));
		return v == null ? "" : v.get(key);
	}

	private String rating(String driver) {
		double sum = 0;
		int n = 0;
		for (Map<String, String> f : feedback)
			if (f.get("driver_id").equals(driver)) {
				sum += Double.parseDouble(f.get("ratings"));
				n++;
			}
		return String.format(Locale.US, "%.1f", n == 0 ? 0 : sum / n);
	}

	private String img(String name) {
		return url + "images/" + name + ".png";
	}

	// ---- JSON helpers ----

	private static JsonObject reply(String response, String type) {
		JsonObject o = new JsonObject();
		o.addProperty("Response", response);
		o.addProperty("ResponseType", type);
		return o;
	}

	private static JsonObject obj(Map<String, String> r, String... keys) {
		JsonObject o = new JsonObject();
		for (String k : keys)
			o.addProperty(k, r.get(k) == null ? "" : r.get(k));
		return o;
	}

	/** Newest first, one page of limit rows; hasnext when rows remain after this page. */
	private static JsonObject page(List<JsonElement> rows, Map<String, String> p) {
		Collections.reverse(rows);
		int limit = p.get("limit") == null ? 10 : Integer.parseInt(p.get("limit")), page = p.get("page") == null ? 0 : Integer.parseInt(p.get("page"));
		JsonArray list = new JsonArray();
		for (int i = page * limit; i < Math.min(rows.size(), (page + 1) * limit); i++)
			list.add(rows.get(i));
		JsonObject o = reply("ok", rows.isEmpty() ? "No data available" : "List");
		o.addProperty("hasnext", (page + 1) * limit < rows.size());
		o.add("list", list);
		return o;
	}

	private static String s(Map<String, String> p, String key) {
		return p.get(key) == null ? "" : p.get(key);
	}

	private static String status(String s) {
		return "future".equals(s) ? "-1" : "running".equals(s) ? "0" : "completed".equals(s) ? "1" : null;
	}

	private static String num(double d) {
		return String.format(Locale.US, "%.2f", d);
	}

	// ---- dates and places ----

	private static final Pattern DATE = Pattern.compile("(\\d{4})\\D+(\\d{1,2})\\D+(\\d{1,2})\\D+(\\d{1,2})\\D+(\\d{1,2})");

	/** Lenient "yyyy-M-d H:m[:s]" (the app may send "2024-03-5  14:05:00"); -1 when unreadable. */
	private static long time(String s) {
		Matcher m = DATE.matcher(s == null ? "" : s);
		if (!m.find())
			return -1;
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
				Integer.parseInt(m.group(5)));
		return c.getTimeInMillis();
	}

	private static String norm(String s) {
		long t = time(s);
		return t < 0 ? s : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static String day(long t) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(t));
	}

	private static double[] latlng(String s) {
		String[] a = s.split(",");
		return new double[] { Double.parseDouble(a[0].trim()), Double.parseDouble(a[1].trim()) };
	}

	private static double meters(String a, String b) {
		double[] p = latlng(a), q = latlng(b);
		double dLat = Math.toRadians(q[0] - p[0]), dLng = Math.toRadians(q[1] - p[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(p[0])) * Math.cos(Math.toRadians(q[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	/** {position along the path (segment index + fraction), metres from the path} for a point. */
	private static double[] along(List<String> path, String point) {
		double[] best = { 0, Double.MAX_VALUE }, x = latlng(point);
		double k = Math.cos(Math.toRadians(x[0]));
		for (int i = 0; i + 1 < path.size(); i++) {
			double[] a = latlng(path.get(i)), b = latlng(path.get(i + 1));
			double ax = (a[1] - x[1]) * k, ay = a[0] - x[0], bx = (b[1] - x[1]) * k, by = b[0] - x[0];
			double len = (bx - ax) * (bx - ax) + (by - ay) * (by - ay);
			double f = len == 0 ? 0 : Math.max(0, Math.min(1, -(ax * (bx - ax) + ay * (by - ay)) / len));
			double dx = ax + f * (bx - ax), dy = ay + f * (by - ay);
			double m = Math.sqrt(dx * dx + dy * dy) * 111195;
			if (m < best[1])
				best = new double[] { i + f, m };
		}
		return best;
	}
}
