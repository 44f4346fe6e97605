/*
 * Stand-in for the app's backend (HttpParams.SERVER_ADDRESS), the HTTP/JSON service the app
 * logs in to and keeps its users, projects, tabs, controllers, widgets, widget history and
 * formulas on. That service is not part of this project, so tests and the start run this one on
 * 127.0.0.1 (a free port), holding its data in memory. Paths, methods and JSON keys are the ones
 * the client code sends (PascalCase) and reads (camelCase); where the client expects an
 * HttpApiEnum code the reply body is the bare number. It also keeps the factory's registry of
 * manufactured devices (serial number -> controller type) and lets a test play the devices' part
 * (recordValue). Every widget's value and history is a number (an LED's 1 on, 0 off); only
 * GetUser's widget "value" gives an LED as "true"/"false".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer
{
    // HttpApiEnum codes the client understands
    private static final String OK = "100";
    private static final String INTERNAL_ERROR = "101";
    private static final String CONTROLLER_WRONG_SN = "201";
    private static final String USER_ALREADY_EXISTS = "301";
    private static final String USER_WRONG_CREDENTIALS = "302";
    private static final String USER_WRONG_ID = "303";
    private static final String USER_WRONG_PASSWORD = "304";
    private static final String PROJECT_NAME_EXISTS = "401";
    private static final String FORMULA_COMPILER_ERROR = "601";

    // The dashboard grid's column count (Global.DEFAULT_GRID_COLUMN_COUNT)
    private static final int GRID_COLUMNS = 12;

    /**
     * Controller types and the widgets each carries: the type name, then the widget type on port
     * 1, port 2, ...
     */
    private static final String[][] CONTROLLER_TYPES = {
            {"THERMO", "gauge", "led"},
            {"RELAY2", "switch", "switch", "led"}
    };

    // Default looks, as the widget rows' SetDefaultValues set them: R.color md_white_1000,
    // md_teal_300, md_grey_400, md_teal_500, md_grey_600, md_grey_300, red, colorPrimaryDark,
    // gauge_Unfinished_stroke, written as "#" + Integer.toHexString(color); they must stay equal to
    // src/main/res/values/colors.xml
    private static final String WHITE = "#ffffffff";
    private static final String TEAL_300 = "#ff4db6ac";
    private static final String GREY_400 = "#ffbdbdbd";
    private static final String TEAL_500 = "#ff009688";
    private static final String GREY_600 = "#ff757575";
    private static final String GREY_300 = "#ffe0e0e0";
    private static final String RED = "#fff44336";
    private static final String PRIMARY_DARK = "#ff1976d2";
    private static final String GAUGE_UNFINISHED = "#4dffffff";
    // Project defaults (md_grey_100, md_blue_grey_100) when a new project comes without colours
    private static final String GREY_100 = "#fff5f5f5";
    private static final String BLUE_GREY_100 = "#ffcfd8dc";

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS");
    private static final DateTimeFormatter HISTORY_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private static final String[] GAUGE_LOOK = {"valueTextSize", "name", "nameTextSize", "bottomText", "bottomTextSize", "strokeWidth", "min", "max", "suffix", "finishedStrokeColor", "unfinishedStrokeColor", "textColor", "backgroundColor"};
    private static final String[] SWITCH_LOOK = {"name", "lineColorON", "lineColorOFF", "circleColorON", "circleColorOFF", "nameTextSize", "textColor", "backgroundColor"};
    private static final String[] LED_LOOK = {"name", "colorON", "colorOFF", "nameTextSize", "textColor", "backgroundColor"};

    /**
     * A device a user logged in on, as SaveUserDevice sent it.
     */
    public static class Device
    {
        public final String androidId;
        public String tokenType;
        public String token;
        public boolean stayLoggedIn;

        Device(String androidId)
        {
            this.androidId = androidId;
        }
    }

    private static class User
    {
        long _id;
        String _email;
        String _password;
        List<Device> _devices = new ArrayList<>();
    }

    private static class Project
    {
        long _id;
        long _userId;
        String _name;
        String _backgroundColor;
        String _emptyCellColor;
        String _note;
        int _orderNumber;
    }

    private static class Tab
    {
        long _id;
        long _projectId;
        String _name;
        int _orderNumber;
    }

    private static class Controller
    {
        long _id;
        long _projectId;
        String _sn;
        String _typeName;
    }

    private static class Widget
    {
        long _id;
        long _dtoId;
        long _controllerId;
        int _port;
        String _type;
        long _tabId;
        int _x;
        int _y;
        int _spanX;
        int _spanY;
        String _value;
        JSONObject _look;
    }

    private static class HistoryRecord
    {
        long _id;
        long _controllerId;
        int _port;
        long _widgetId;
        String _value;
        long _epochSeconds;
    }

    private static class Formula
    {
        long _id;
        long _userId;
        String _name;
        String _dateMuted;
        long _muteSeconds;
        boolean _active;
        String _conditionFieldsJson;
        String _conditionsJson;
        String _conditionsBlock;
        String _worksJson;
    }

    private HttpServer _server;
    private int _status = 200;
    private long _nextId = 1;
    private final Map<Long, User> _users = new LinkedHashMap<>();
    private final Map<Long, Project> _projects = new LinkedHashMap<>();
    private final Map<Long, Tab> _tabs = new LinkedHashMap<>();
    private final Map<Long, Controller> _controllers = new LinkedHashMap<>();
    private final Map<Long, Widget> _widgets = new LinkedHashMap<>();
    private final List<HistoryRecord> _history = new ArrayList<>();
    private final Map<Long, Formula> _formulas = new LinkedHashMap<>();
    private final Map<String, String> _manufactured = new LinkedHashMap<>();

    public BackendServer()
    {
    }

    public BackendServer start() throws IOException
    {
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 0), 0);
        _server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                Handle(exchange);
            }
        });
        _server.start();
        return this;
    }

    public String url()
    {
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    public void stop()
    {
        _server.stop(0);
    }

    // region Seeding and inspection (the tests' and the devices' part)

    /**
     * Adds a user as registration would and returns its id.
     */
    public synchronized long addUser(String email, String password)
    {
        User user = new User();
        user._id = _nextId++;
        user._email = email;
        user._password = password;
        _users.put(user._id, user);
        return user._id;
    }

    /**
     * The factory's part: a device with this serial number and controller type exists, so
     * ScanController knows it.
     */
    public synchronized void registerDevice(String sn, String typeName)
    {
        _manufactured.put(sn, typeName);
    }

    /**
     * The device's part: the widget's controller reports a value on the widget's port at the
     * given time. It becomes the widget's current value and goes into its history.
     */
    public synchronized void recordValue(long widgetId, String value, long epochSeconds)
    {
        Widget widget = _widgets.get(widgetId);
        if (widget == null)
        {
            throw new IllegalArgumentException("No widget " + widgetId);
        }
        Record(widget, value, epochSeconds);
    }

    /**
     * The server's own failure: every call but the availability probe (GET /api/values) is answered
     * with this HTTP status and an empty body; 200 answers normally again.
     */
    public synchronized void answerWith(int status)
    {
        _status = status;
    }

    /**
     * The widget's current value, or null when there is no such widget.
     */
    public synchronized String widgetValue(long widgetId)
    {
        Widget widget = _widgets.get(widgetId);
        return widget == null ? null : widget._value;
    }

    /**
     * The devices SaveUserDevice recorded for the user (empty when none).
     */
    public synchronized List<Device> devices(long userId)
    {
        User user = _users.get(userId);
        return user == null ? new ArrayList<Device>() : new ArrayList<>(user._devices);
    }

    /**
     * The user's whole tree, as GET /api/Users/GetUser/{userId} returns it, or null for an unknown
     * user.
     */
    public synchronized JSONObject userTree(long userId)
    {
        try
        {
            return _users.containsKey(userId) ? UserTree(userId) : null;
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    // endregion

    // region Routing

    private void Handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String body = ReadAll(exchange.getRequestBody());
            String method = exchange.getRequestMethod().toUpperCase();
            List<String> path = new ArrayList<>();
            for (String segment : exchange.getRequestURI().getRawPath().split("/"))
            {
                if (!segment.isEmpty())
                {
                    path.add(Decode(segment));
                }
            }

            String reply;
            int status;
            synchronized (this)
            {
                status = Is(path, 2, "api", "values") ? 200 : _status;
                reply = status == 200 ? Route(method, path, body) : "";
            }
            if (status != 200)
            {
                Send(exchange, status, reply, "text/plain; charset=utf-8");
            }
            else if (reply == null)
            {
                Send(exchange, 404, "Not found", "text/plain; charset=utf-8");
            }
            else
            {
                Send(exchange, 200, reply, "application/json; charset=utf-8");
            }
        }
        catch (Exception e)
        {
            Send(exchange, 500, String.valueOf(e), "text/plain; charset=utf-8");
        }
        finally
        {
            exchange.close();
        }
    }

    /**
     * Returns the reply body, or null for an unknown path or method. Path words match in any case.
     */
    private String Route(String method, List<String> path, String body) throws JSONException
    {
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");

        if (get && Is(path, 2, "api", "values"))
            return "[\"value1\",\"value2\"]";
        if (post && Is(path, 3, "api", "users", "saveuser"))
            return SaveUser(Json(body));
        if (get && Is(path, 5, "api", "users", "getuser"))
            return LogIn(path.get(3), path.get(4));
        if (get && Is(path, 4, "api", "users", "getuser"))
            return GetUser(path.get(3));
        if (post && Is(path, 3, "api", "users", "saveuserdevice"))
            return SaveUserDevice(Json(body));
        if (post && Is(path, 3, "api", "projects", "saveproject"))
            return SaveProject(Json(body));
        if (post && Is(path, 3, "api", "tabs", "savetab"))
            return SaveTab(Json(body));
        if (post && Is(path, 3, "api", "controllers", "savecontroller"))
            return SaveController(Json(body));
        if (post && Is(path, 3, "api", "controllers", "scancontroller"))
            return ScanController(Json(body));
        if (get && Is(path, 4, "api", "controllers", "getcontrollerbyserialnumber"))
            return GetControllerBySerialNumber(path.get(3));
        if (post && Is(path, 3, "api", "widgets", "savewidget"))
            return SaveWidget(Json(body));
        if (method.equals("PUT") && Is(path, 5, "api", "values", "putswitchvalue"))
            return PutSwitchValue(Json(body));
        if (get && Is(path, 6, "api", "widgetshistory"))
            return WidgetsHistory(path);
        if (post && Is(path, 3, "api", "formulas", "saveformula"))
            return SaveFormula(Json(body));
        if (post && Is(path, 3, "api", "formulas", "setsettings"))
            return SetSettings(Json(body));
        if (post && Is(path, 3, "api", "formulas", "trycompile"))
            return TryCompile(Json(body));
        return null;
    }

    private static boolean Is(List<String> path, int length, String... words)
    {
        if (path.size() != length)
            return false;
        for (int i = 0; i < words.length; i++)
        {
            if (!path.get(i).equalsIgnoreCase(words[i]))
                return false;
        }
        return true;
    }

    // endregion

    // region Users

    private String SaveUser(JSONObject request) throws JSONException
    {
        long id = request.optLong("ID", 0);
        String email = Str(request, "Email");
        String password = Str(request, "Password");

        if (id == 0)
        {
            if (email == null || password == null)
                return INTERNAL_ERROR;
            if (FindUser(email) != null)
                return USER_ALREADY_EXISTS;
            User user = _users.get(addUser(email, password));
            return UserJson(user).toString();
        }

        User user = _users.get(id);
        if (user == null)
            return USER_WRONG_ID;
        String oldPassword = Str(request, "OldPassword");
        if (oldPassword == null || !oldPassword.equals(user._password))
            return USER_WRONG_PASSWORD;
        if (password == null)
            return INTERNAL_ERROR;
        user._password = password;
        return UserJson(user).toString();
    }

    private String LogIn(String email, String password) throws JSONException
    {
        User user = FindUser(email);
        if (user == null || !user._password.equals(password))
            return USER_WRONG_CREDENTIALS;
        return UserJson(user).toString();
    }

    private String GetUser(String userId) throws JSONException
    {
        long id = ParseLong(userId);
        if (!_users.containsKey(id))
            return USER_WRONG_ID;
        return UserTree(id).toString();
    }

    private String SaveUserDevice(JSONObject request)
    {
        User user = _users.get(request.optLong("UserID", 0));
        String androidId = Str(request, "AndroidID");
        if (user == null)
            return USER_WRONG_ID;

        Device device = null;
        for (Device item : user._devices)
        {
            if (item.androidId == null ? androidId == null : item.androidId.equals(androidId))
                device = item;
        }
        if (device == null)
        {
            device = new Device(androidId);
            user._devices.add(device);
        }
        device.tokenType = Str(request, "TokenType");
        device.token = Str(request, "Token");
        device.stayLoggedIn = request.optBoolean("StayLoggedIn", false);
        return OK;
    }

    private User FindUser(String email)
    {
        for (User user : _users.values())
        {
            if (user._email.equalsIgnoreCase(email))
                return user;
        }
        return null;
    }

    private static JSONObject UserJson(User user) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("id", user._id);
        json.put("email", user._email);
        return json;
    }

    private JSONObject UserTree(long userId) throws JSONException
    {
        JSONArray projects = new JSONArray();
        for (Project project : _projects.values())
        {
            if (project._userId != userId)
                continue;
            JSONObject projectJson = ProjectJson(project, null);
            JSONArray tabs = new JSONArray();
            for (Tab tab : _tabs.values())
            {
                if (tab._projectId == project._id)
                    tabs.put(TabJson(tab, null));
            }
            JSONArray controllers = new JSONArray();
            for (Controller controller : _controllers.values())
            {
                if (controller._projectId == project._id)
                    controllers.put(ControllerTree(controller));
            }
            projectJson.put("tabsDTO", tabs);
            projectJson.put("controllersDTO", controllers);
            projects.put(projectJson);
        }

        JSONArray formulas = new JSONArray();
        for (Formula formula : _formulas.values())
        {
            if (formula._userId == userId)
                formulas.put(FormulaJson(formula, null));
        }

        JSONObject json = new JSONObject();
        json.put("projectsDTO", projects);
        json.put("formulasDTO", formulas);
        return json;
    }

    // endregion

    // region Projects and tabs

    private String SaveProject(JSONObject request) throws JSONException
    {
        long id = request.optLong("ID", 0);
        Project project = _projects.get(id);

        if (IsDeleted(request))
        {
            if (project == null)
            {
                // Not on the server: echo it, so the client drops its local copy too
                project = new Project();
                project._id = id;
                project._userId = request.optLong("UserID", 0);
                project._name = Str(request, "ProjectName");
                project._backgroundColor = Str(request, "BackgroundColor");
                project._emptyCellColor = Str(request, "EmptyCellColor");
                project._note = Str(request, "Note");
                project._orderNumber = request.optInt("OrderNumber", 0);
            }
            DeleteProject(id);
            return ProjectJson(project, Now()).toString();
        }

        if (id != 0 && project == null)
            return INTERNAL_ERROR;

        long userId = project != null ? project._userId : request.optLong("UserID", 0);
        String name = request.has("ProjectName") || project == null ? Str(request, "ProjectName") : project._name;
        for (Project other : _projects.values())
        {
            if (other._userId == userId && other._id != id && other._name != null && other._name.equalsIgnoreCase(name))
                return PROJECT_NAME_EXISTS;
        }

        if (project == null)
        {
            project = new Project();
            project._id = _nextId++;
            project._userId = userId;
            project._backgroundColor = GREY_100;
            project._emptyCellColor = BLUE_GREY_100;
            project._orderNumber = -1;
            _projects.put(project._id, project);
        }
        project._name = name;
        if (!request.isNull("BackgroundColor"))
            project._backgroundColor = Str(request, "BackgroundColor");
        if (!request.isNull("EmptyCellColor"))
            project._emptyCellColor = Str(request, "EmptyCellColor");
        if (request.has("Note"))
            project._note = Str(request, "Note");
        int orderNumber = request.optInt("OrderNumber", -1);
        if (orderNumber >= 0)
        {
            project._orderNumber = orderNumber;
        }
        else if (project._orderNumber < 0)
        {
            int max = -1;
            for (Project other : _projects.values())
            {
                if (other._userId == userId)
                    max = Math.max(max, other._orderNumber);
            }
            project._orderNumber = max + 1;
        }
        return ProjectJson(project, null).toString();
    }

    private void DeleteProject(long projectId)
    {
        _projects.remove(projectId);
        Iterator<Tab> tabs = _tabs.values().iterator();
        while (tabs.hasNext())
        {
            if (tabs.next()._projectId == projectId)
                tabs.remove();
        }
        for (Controller controller : new ArrayList<>(_controllers.values()))
        {
            if (controller._projectId == projectId)
                DeleteController(controller._id);
        }
    }

    private String SaveTab(JSONObject request) throws JSONException
    {
        long id = request.optLong("ID", 0);
        Tab tab = _tabs.get(id);

        if (IsDeleted(request))
        {
            if (tab == null)
            {
                tab = new Tab();
                tab._id = id;
                tab._projectId = request.optLong("ProjectId", 0);
                tab._name = Str(request, "TabName");
                tab._orderNumber = request.optInt("OrderNumber", 0);
            }
            _tabs.remove(id);
            return TabJson(tab, Now()).toString();
        }

        if (id != 0 && tab == null)
            return INTERNAL_ERROR;
        if (tab == null)
        {
            long projectId = request.optLong("ProjectId", 0);
            if (!_projects.containsKey(projectId))
                return INTERNAL_ERROR;
            tab = new Tab();
            tab._id = _nextId++;
            tab._projectId = projectId;
            tab._orderNumber = -1;
            _tabs.put(tab._id, tab);
        }
        if (request.has("TabName"))
            tab._name = Str(request, "TabName");
        int orderNumber = request.optInt("OrderNumber", -1);
        if (orderNumber >= 0)
        {
            tab._orderNumber = orderNumber;
        }
        else if (tab._orderNumber < 0)
        {
            int max = -1;
            for (Tab other : _tabs.values())
            {
                if (other._projectId == tab._projectId)
                    max = Math.max(max, other._orderNumber);
            }
            tab._orderNumber = max + 1;
        }
        return TabJson(tab, null).toString();
    }

    private static JSONObject ProjectJson(Project project, String dateDeleted) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("id", project._id);
        json.put("userID", project._userId);
        json.put("projectName", Nz(project._name));
        json.put("backgroundColor", Nz(project._backgroundColor));
        json.put("emptyCellColor", Nz(project._emptyCellColor));
        json.put("note", Nz(project._note));
        json.put("orderNumber", project._orderNumber);
        json.put("dateDeleted", Nz(dateDeleted));
        return json;
    }

    private static JSONObject TabJson(Tab tab, String dateDeleted) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("id", tab._id);
        json.put("projectId", tab._projectId);
        json.put("tabName", Nz(tab._name));
        json.put("orderNumber", tab._orderNumber);
        json.put("dateDeleted", Nz(dateDeleted));
        return json;
    }

    // endregion

    // region Controllers

    private String SaveController(JSONObject request) throws JSONException
    {
        long id = request.optLong("ID", 0);
        Controller controller = _controllers.get(id);
        String sn = Str(request, "SN");

        if (IsDeleted(request))
        {
            if (controller == null)
            {
                controller = new Controller();
                controller._id = id;
                controller._projectId = request.optLong("ProjectID", 0);
                controller._sn = sn;
                controller._typeName = Str(request, "TypeName");
            }
            DeleteController(id);
            return ControllerJson(controller, Now()).toString();
        }

        if (id != 0 && controller == null)
            return INTERNAL_ERROR;
        if (controller == null && sn != null)
            controller = FindController(sn);
        if (controller == null)
        {
            if (sn == null)
                return INTERNAL_ERROR;
            controller = new Controller();
            controller._id = _nextId++;
            controller._typeName = _manufactured.get(sn);
            _controllers.put(controller._id, controller);
        }
        if (sn != null)
            controller._sn = sn;
        if (!request.isNull("ProjectID"))
            controller._projectId = request.optLong("ProjectID", 0);
        if (!request.isNull("TypeName"))
            controller._typeName = Str(request, "TypeName");
        if (controller._typeName != null)
            _manufactured.put(controller._sn, controller._typeName);
        return ControllerJson(controller, null).toString();
    }

    private String ScanController(JSONObject request) throws JSONException
    {
        String sn = Str(request, "SN");
        long tabId = request.optLong("TabId", 0);
        long projectId = request.optLong("ProjectID", 0);
        if (sn == null)
            return CONTROLLER_WRONG_SN;

        Controller controller = FindController(sn);
        if (controller == null)
        {
            if (!_manufactured.containsKey(sn))
                return CONTROLLER_WRONG_SN;
            controller = new Controller();
            controller._id = _nextId++;
            controller._sn = sn;
            controller._typeName = _manufactured.get(sn);
            _controllers.put(controller._id, controller);
        }
        if (projectId <= 0 && _tabs.containsKey(tabId))
            projectId = _tabs.get(tabId)._projectId;
        controller._projectId = projectId;

        if (WidgetsOf(controller._id).isEmpty())
        {
            String[] ports = PortsOf(controller._typeName);
            for (int port = 1; port < ports.length; port++)
            {
                AddWidget(controller, port, ports[port], tabId);
            }
        }
        return ControllerJson(controller, null).toString();
    }

    private String GetControllerBySerialNumber(String sn) throws JSONException
    {
        Controller controller = FindController(sn);
        if (controller == null)
            return CONTROLLER_WRONG_SN;
        return ControllerTree(controller).toString();
    }

    private void DeleteController(long controllerId)
    {
        _controllers.remove(controllerId);
        Iterator<Widget> widgets = _widgets.values().iterator();
        while (widgets.hasNext())
        {
            if (widgets.next()._controllerId == controllerId)
                widgets.remove();
        }
    }

    private Controller FindController(String sn)
    {
        for (Controller controller : _controllers.values())
        {
            if (sn.equals(controller._sn))
                return controller;
        }
        return null;
    }

    private static String[] PortsOf(String typeName)
    {
        for (String[] type : CONTROLLER_TYPES)
        {
            if (type[0].equalsIgnoreCase(typeName))
                return type;
        }
        return new String[]{typeName};
    }

    private static JSONObject ControllerJson(Controller controller, String dateDeleted) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("id", controller._id);
        json.put("projectID", controller._projectId > 0 ? (Object) controller._projectId : JSONObject.NULL);
        json.put("sn", Nz(controller._sn));
        json.put("typeName", Nz(controller._typeName));
        json.put("dateDeleted", Nz(dateDeleted));
        return json;
    }

    private JSONObject ControllerTree(Controller controller) throws JSONException
    {
        JSONObject json = ControllerJson(controller, null);
        JSONArray widgets = new JSONArray();
        for (Widget widget : WidgetsOf(controller._id))
        {
            widgets.put(WidgetJson(widget));
        }
        json.put("userWidgetsDTO", widgets);
        return json;
    }

    // endregion

    // region Widgets and values

    /**
     * Puts a widget of the type's default span (X is the row, Y the column, SpanX the rows and
     * SpanY the columns it covers, as the app lays them out) in the first free place of the tab,
     * scanning rows from the top and columns from the left.
     */
    private void AddWidget(Controller controller, int port, String type, long tabId)
    {
        Widget widget = new Widget();
        widget._id = _nextId++;
        widget._dtoId = _nextId++;
        widget._controllerId = controller._id;
        widget._port = port;
        widget._type = type;
        widget._tabId = tabId;
        widget._value = "0";
        widget._look = DefaultLook(type);
        if (type.equals("gauge"))
        {
            widget._spanX = 4;
            widget._spanY = 4;
        }
        else if (type.equals("switch"))
        {
            widget._spanX = 2;
            widget._spanY = 4;
        }
        else
        {
            widget._spanX = 1;
            widget._spanY = 1;
        }

        Set<String> used = new HashSet<>();
        for (Widget other : _widgets.values())
        {
            if (other._tabId != tabId)
                continue;
            for (int row = other._x; row < other._x + other._spanX; row++)
            {
                for (int col = other._y; col < other._y + other._spanY; col++)
                {
                    used.add(row + ":" + col);
                }
            }
        }
        for (int row = 0; ; row++)
        {
            for (int col = 0; col + widget._spanY <= GRID_COLUMNS; col++)
            {
                if (IsFree(used, row, col, widget._spanX, widget._spanY))
                {
                    widget._x = row;
                    widget._y = col;
                    _widgets.put(widget._id, widget);
                    return;
                }
            }
        }
    }

    private static boolean IsFree(Set<String> used, int row, int col, int rows, int cols)
    {
        for (int r = row; r < row + rows; r++)
        {
            for (int c = col; c < col + cols; c++)
            {
                if (used.contains(r + ":" + c))
                    return false;
            }
        }
        return true;
    }

    private static JSONObject DefaultLook(String type)
    {
        try
        {
            JSONObject look = new JSONObject();
            look.put("name", type);
            look.put("textColor", WHITE);
            look.put("backgroundColor", PRIMARY_DARK);
            if (type.equals("gauge"))
            {
                look.put("nameTextSize", 8);
                look.put("bottomText", "");
                look.put("bottomTextSize", 8);
                look.put("valueTextSize", 13);
                look.put("min", 0);
                look.put("max", 100);
                look.put("strokeWidth", 10);
                look.put("finishedStrokeColor", WHITE);
                look.put("unfinishedStrokeColor", GAUGE_UNFINISHED);
                look.put("suffix", "");
            }
            else if (type.equals("switch"))
            {
                look.put("nameTextSize", 13);
                look.put("lineColorON", TEAL_300);
                look.put("lineColorOFF", GREY_400);
                look.put("circleColorON", TEAL_500);
                look.put("circleColorOFF", GREY_600);
            }
            else
            {
                look.put("nameTextSize", 6);
                look.put("colorON", RED);
                look.put("colorOFF", GREY_300);
            }
            return look;
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private String SaveWidget(JSONObject request) throws JSONException
    {
        Widget widget = _widgets.get(request.optLong("ID", 0));
        if (widget == null)
            return INTERNAL_ERROR;

        widget._tabId = request.optLong("TabId", widget._tabId);
        widget._x = request.optInt("X", widget._x);
        widget._y = request.optInt("Y", widget._y);
        widget._spanX = request.optInt("SpanX", widget._spanX);
        widget._spanY = request.optInt("SpanY", widget._spanY);

        String[] lookKeys = widget._type.equals("gauge") ? GAUGE_LOOK : widget._type.equals("switch") ? SWITCH_LOOK : LED_LOOK;
        String dtoKey = Character.toUpperCase(widget._type.charAt(0)) + widget._type.substring(1) + "DTO";
        JSONObject dto = request.optJSONObject(dtoKey);
        if (dto != null)
        {
            for (String key : lookKeys)
            {
                String requestKey = Character.toUpperCase(key.charAt(0)) + key.substring(1);
                if (dto.has(requestKey))
                    widget._look.put(key, dto.get(requestKey));
            }
        }
        return WidgetJson(widget).toString();
    }

    private String PutSwitchValue(JSONObject request)
    {
        Widget widget = _widgets.get(request.optLong("ID", 0));
        if (widget == null || request.isNull("Value"))
            return INTERNAL_ERROR;
        Object value = request.opt("Value");
        String text;
        if (value instanceof Number && ((Number) value).doubleValue() == Math.rint(((Number) value).doubleValue()))
            text = Long.toString(((Number) value).longValue());
        else
            text = String.valueOf(value);
        Record(widget, text, System.currentTimeMillis() / 1000);
        return OK;
    }

    private String WidgetsHistory(List<String> path) throws JSONException
    {
        long controllerId = ParseLong(path.get(2));
        long port = ParseLong(path.get(3));
        long start = ParseLong(path.get(4));
        long end = ParseLong(path.get(5));

        List<HistoryRecord> records = new ArrayList<>();
        for (HistoryRecord record : _history)
        {
            if (record._controllerId == controllerId && record._port == port && record._epochSeconds >= start && record._epochSeconds <= end)
                records.add(record);
        }
        Collections.sort(records, new Comparator<HistoryRecord>()
        {
            @Override
            public int compare(HistoryRecord a, HistoryRecord b)
            {
                return a._epochSeconds != b._epochSeconds ? Long.compare(a._epochSeconds, b._epochSeconds) : Long.compare(a._id, b._id);
            }
        });

        JSONArray json = new JSONArray();
        for (HistoryRecord record : records)
        {
            JSONObject item = new JSONObject();
            item.put("id", record._id);
            item.put("controllerId", record._controllerId);
            item.put("userWidgetId", record._widgetId);
            item.put("value", record._value);
            item.put("dateCreated", OffsetDateTime.ofInstant(Instant.ofEpochSecond(record._epochSeconds), ZoneId.systemDefault()).format(HISTORY_DATE_FORMAT));
            json.put(item);
        }
        return json.toString();
    }

    private void Record(Widget widget, String value, long epochSeconds)
    {
        widget._value = value;
        HistoryRecord record = new HistoryRecord();
        record._id = _nextId++;
        record._controllerId = widget._controllerId;
        record._port = widget._port;
        record._widgetId = widget._id;
        record._value = value;
        record._epochSeconds = epochSeconds;
        _history.add(record);
    }

    private List<Widget> WidgetsOf(long controllerId)
    {
        List<Widget> widgets = new ArrayList<>();
        for (Widget widget : _widgets.values())
        {
            if (widget._controllerId == controllerId)
                widgets.add(widget);
        }
        return widgets;
    }

    private static JSONObject WidgetJson(Widget widget) throws JSONException
    {
        JSONObject dto = new JSONObject();
        dto.put("id", widget._dtoId);
        Iterator<String> keys = widget._look.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            dto.put(key, widget._look.get(key));
        }

        JSONObject json = new JSONObject();
        json.put("id", widget._id);
        json.put("port", widget._port);
        json.put("tabId", widget._tabId);
        json.put("controllerID", widget._controllerId);
        json.put("x", widget._x);
        json.put("y", widget._y);
        json.put("spanX", widget._spanX);
        json.put("spanY", widget._spanY);
        json.put("value", widget._type.equals("led") ? ("1".equals(widget._value) ? "true" : "false") : Nz(widget._value));
        json.put("gaugeDTO", widget._type.equals("gauge") ? dto : JSONObject.NULL);
        json.put("switchDTO", widget._type.equals("switch") ? dto : JSONObject.NULL);
        json.put("ledDTO", widget._type.equals("led") ? dto : JSONObject.NULL);
        return json;
    }

    // endregion

    // region Formulas

    private String SaveFormula(JSONObject request) throws JSONException
    {
        long id = request.optLong("ID", 0);
        Formula formula = _formulas.get(id);

        if (IsDeleted(request))
        {
            if (formula == null)
            {
                formula = new Formula();
                formula._id = id;
                SetFormula(formula, request);
            }
            _formulas.remove(id);
            return FormulaJson(formula, Now()).toString();
        }

        if (id != 0 && formula == null)
            return INTERNAL_ERROR;
        if (formula == null)
        {
            formula = new Formula();
            formula._id = _nextId++;
            formula._muteSeconds = 300;
            formula._active = true;
            _formulas.put(formula._id, formula);
        }
        SetFormula(formula, request);
        return FormulaJson(formula, null).toString();
    }

    private void SetFormula(Formula formula, JSONObject request)
    {
        formula._userId = request.optLong("UserId", formula._userId);
        formula._name = Str(request, "Name");
        formula._dateMuted = DateMuted(request);
        formula._muteSeconds = request.optLong("MuteSeconds", formula._muteSeconds);
        formula._active = request.optBoolean("Active", formula._active);
        formula._conditionFieldsJson = Str(request, "ConditionFieldsJson");
        formula._conditionsJson = Str(request, "ConditionsJson");
        formula._conditionsBlock = Str(request, "ConditionsBlock");
        formula._worksJson = Str(request, "WorksJson");
    }

    private String SetSettings(JSONObject request) throws JSONException
    {
        Formula formula = _formulas.get(request.optLong("ID", 0));
        if (formula == null)
            return INTERNAL_ERROR;
        formula._dateMuted = DateMuted(request);
        formula._active = request.optBoolean("Active", formula._active);
        return FormulaJson(formula, null).toString();
    }

    /**
     * DateMuted as the client's local time, yyyy-MM-dd'T'HH:mm:ss.SSSSSSS; null when absent.
     */
    private static String DateMuted(JSONObject request)
    {
        String text = Str(request, "DateMuted");
        if (text == null || text.equals("null"))
            return null;
        return LocalDateTime.parse(text, DateTimeFormatter.ISO_LOCAL_DATE_TIME).format(DATE_FORMAT);
    }

    private String TryCompile(JSONObject request)
    {
        try
        {
            Map<Long, String> fields = new LinkedHashMap<>();
            JSONArray fieldsJson = new JSONArray(Str(request, "ConditionFieldsJson"));
            for (int i = 0; i < fieldsJson.length(); i++)
            {
                JSONObject field = fieldsJson.getJSONObject(i);
                int typeId = field.getInt("WidgetTypeId");
                String type = typeId == 1 ? "gauge" : typeId == 2 ? "switch" : typeId == 3 ? "led" : null;
                fields.put(field.getLong("ID"), type);
            }
            String block = Str(request, "ConditionsBlock");
            return block != null && new ConditionsChecker(block, fields).Check() ? OK : FORMULA_COMPILER_ERROR;
        }
        catch (Exception e)
        {
            return FORMULA_COMPILER_ERROR;
        }
    }

    private static JSONObject FormulaJson(Formula formula, String dateDeleted) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("id", formula._id);
        json.put("userId", formula._userId);
        json.put("name", Nz(formula._name));
        json.put("dateMuted", Nz(formula._dateMuted));
        json.put("muteSeconds", formula._muteSeconds);
        json.put("active", formula._active);
        json.put("conditionFieldsJson", Nz(formula._conditionFieldsJson));
        json.put("conditionsJson", Nz(formula._conditionsJson));
        json.put("conditionsBlock", Nz(formula._conditionsBlock));
        json.put("worksJson", Nz(formula._worksJson));
        json.put("dateDeleted", Nz(dateDeleted));
        return json;
    }

    /**
     * Recursive-descent check of a conditions block:
     * expr := and ("||" and)*; and := factor ("&&" factor)*; factor := "(" expr ")" | atom;
     * atom := (gauge|switch|led)_id op number, op one of < <= == > >= !=, the id declared in the
     * condition fields with that widget type.
     */
    private static class ConditionsChecker
    {
        private final List<String> _tokens = new ArrayList<>();
        private final Map<Long, String> _fields;
        private int _position;

        ConditionsChecker(String block, Map<Long, String> fields)
        {
            _fields = fields;
            int i = 0;
            while (i < block.length())
            {
                char c = block.charAt(i);
                if (Character.isWhitespace(c))
                {
                    i++;
                }
                else if (block.startsWith("&&", i) || block.startsWith("||", i) || block.startsWith("<=", i) || block.startsWith(">=", i) || block.startsWith("==", i) || block.startsWith("!=", i))
                {
                    _tokens.add(block.substring(i, i + 2));
                    i += 2;
                }
                else if ("()<>".indexOf(c) >= 0)
                {
                    _tokens.add(String.valueOf(c));
                    i++;
                }
                else
                {
                    int start = i;
                    while (i < block.length() && (Character.isLetterOrDigit(block.charAt(i)) || "_.-".indexOf(block.charAt(i)) >= 0))
                    {
                        i++;
                    }
                    if (i == start)
                    {
                        // a character no token starts with
                        _tokens.add(String.valueOf(c));
                        i++;
                    }
                    else
                    {
                        _tokens.add(block.substring(start, i));
                    }
                }
            }
        }

        boolean Check()
        {
            return Expression() && _position == _tokens.size();
        }

        private boolean Expression()
        {
            if (!And())
                return false;
            while (Accept("||"))
            {
                if (!And())
                    return false;
            }
            return true;
        }

        private boolean And()
        {
            if (!Factor())
                return false;
            while (Accept("&&"))
            {
                if (!Factor())
                    return false;
            }
            return true;
        }

        private boolean Factor()
        {
            if (Accept("("))
                return Expression() && Accept(")");
            return Atom();
        }

        private boolean Atom()
        {
            String field = Next();
            String operation = Next();
            String value = Next();
            if (field == null || operation == null || value == null)
                return false;
            if (!field.matches("(gauge|switch|led)_\\d+") || !operation.matches("<|<=|==|>|>=|!=") || !value.matches("-?\\d+(\\.\\d+)?"))
                return false;
            String type = field.substring(0, field.indexOf('_'));
            return type.equals(_fields.get(Long.parseLong(field.substring(field.indexOf('_') + 1))));
        }

        private boolean Accept(String token)
        {
            if (_position < _tokens.size() && _tokens.get(_position).equals(token))
            {
                _position++;
                return true;
            }
            return false;
        }

        private String Next()
        {
            return _position < _tokens.size() ? _tokens.get(_position++) : null;
        }
    }

    // endregion

    // region Helpers

    private static JSONObject Json(String body) throws JSONException
    {
        return new JSONObject(body);
    }

    /**
     * The key's value as text; null when absent or JSON null (optString would give "null").
     */
    private static String Str(JSONObject json, String key)
    {
        return json.isNull(key) ? null : String.valueOf(json.opt(key));
    }

    private static boolean IsDeleted(JSONObject request)
    {
        String dateDeleted = Str(request, "DateDeleted");
        return dateDeleted != null && !dateDeleted.equals("null");
    }

    private static Object Nz(Object value)
    {
        return value == null ? JSONObject.NULL : value;
    }

    private static String Now()
    {
        return LocalDateTime.now().format(DATE_FORMAT);
    }

    private static long ParseLong(String text)
    {
        try
        {
            return Long.parseLong(text);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    private static String Decode(String segment) throws UnsupportedEncodingException
    {
        // a literal '+' in a path is a plus, not a space
        return URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8");
    }

    private static String ReadAll(InputStream stream) throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = stream.read(chunk)) != -1)
        {
            buffer.write(chunk, 0, read);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void Send(HttpExchange exchange, int status, String body, String contentType) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream output = exchange.getResponseBody();
        output.write(bytes);
        output.close();
    }

    // endregion
}
