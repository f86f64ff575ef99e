/*
 * STAND-IN for the WebView's script engine on the app's two Blockly pages (Robolectric's WebView
 * loads nothing and runs no script). The compiler page (file:///android_asset/...): after its load
 * time it reads, as its script does, the generator files and block definitions the app's
 * BlocklyJavascriptInterface names, then reports the page finished. Each
 * `javascript:generate('<xml>', ...)` turns the workspace into code with those generators, read
 * from the assets in their plain form (return 'window.JSInterface.name(' + quote_(field) or
 * Number(field), ... + ');\n') and hands it to execute(); a block type without definition or
 * generator fails the script, which then hands back nothing. A page loaded as data (the turtle page)
 * runs its script's JSInterface calls on the bridge thread, and error() when a call throws; as in
 * Android, data not in base64 is a data: URL, which ends at a '#' (a script cut there does not run)
 * and has its %XX escapes decoded.
 * Programs go back one at a time: the next only once the previous one's turtle page is loaded.
 * Tests that use it install the shadow: @Config(shadows = BlocklyPages.class).
 */
package webview;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONArray;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Shadows WebView so that the app's two Blockly pages act as described above, while anything
 * outside those patterns does nothing here; a real WebView loads and runs any page it is given.
 */
@Implements(WebView.class)
public class BlocklyPages extends ShadowWebView {

    private static final int PAGE_LOAD_MS = 100;
    private static final Pattern CALL = Pattern.compile("window\\.JSInterface\\.(\\w+)\\(((?:'(?:[^'\\\\]|\\\\.)*'|[^)'])*)\\);");
    private static final Pattern ARG = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'|(-?[\\d.]+)");
    /** Android's one bridge thread: the pages' calls into Java run there, one after another. */
    private static final ExecutorService BRIDGE = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "JavaBridge");
        t.setDaemon(true);
        return t;
    });

    @RealObject
    private WebView real;
    /** Compiler page: block type -> JSInterface method, then its fields ("#" before a Number one). */
    private final Map<String, List<String>> generators = new HashMap<>();
    private final ArrayDeque<String> pending = new ArrayDeque<>();
    private boolean programOut;

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        // A javascript: URL other than generate(...) only goes through ShadowWebView's recording
        // here, whereas Android would evaluate it in the page.
        if (url.startsWith("javascript:generate('")) {
            pending.add(Pattern.compile("\\\\u([0-9a-f]{4})").matcher(url.substring(21, url.lastIndexOf("', ")))
                    .replaceAll(u -> Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(u.group(1), 16)))));
            next();
        } else if (url.startsWith("file:///android_asset/")) {
            // onPageFinished fires after a fixed 100 ms on the main looper, and only for asset
            // URLs; a real WebView calls it whenever a page actually finishes loading, data loads
            // included, which never happens here.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                load(bridge("getBlockGeneratorsFilenames"), bridge("getBlockDefinitions"));
                getWebViewClient().onPageFinished(real, url);
            }, PAGE_LOAD_MS);
        }
    }

    @Implementation
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        Object js = getJavascriptInterface("JSInterface");
        String page = "base64".equals(encoding) ? new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8)
                : Pattern.compile("%([0-9a-fA-F]{2})").matcher(data.split("#", 2)[0])
                        .replaceAll(e -> Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(e.group(1), 16))));
        // Only JSInterface calls before the first "}catch" run, and only with quoted-string or
        // numeric arguments, while every other statement is ignored; Android runs the whole
        // script, and a page without "}catch" runs nothing here.
        String script = page.contains("}catch") ? page.substring(0, page.indexOf("}catch")) : "";
        BRIDGE.execute(() -> {
            try {
                Matcher call = CALL.matcher(script);
                while (call.find()) {
                    List<String> args = new ArrayList<>();
                    for (Matcher a = ARG.matcher(call.group(2)); a.find(); ) {
                        args.add(a.group(1) != null ? a.group(1).replaceAll("\\\\(.)", "$1") : a.group(2));
                    }
                    invoke(js, call.group(1), args);
                }
            } catch (Exception e) {
                invoke(js, "error", new ArrayList<>());
            }
        });
        BlocklyPages compiler = Shadow.extract(ReflectionHelpers.getField(real.getContext(), "mWebview"));
        compiler.programOut = false;
        compiler.next();
    }

    private static void invoke(Object js, String name, List<String> args) {
        for (Method m : js.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = m.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(args.get(i)) : args.get(i);
                }
                try {
                    m.invoke(js, values);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e.getCause());
                }
                return;
            }
        }
        throw new IllegalStateException("JSInterface." + name + " is not a function");
    }

    private String bridge(String method) {
        return ReflectionHelpers.callInstanceMethod(getJavascriptInterface("BlocklyJavascriptInterface"), method);
    }

    /** The page's script: the generators of each named file, for the block types defined. */
    private void load(String files, String definitions) {
        generators.clear();
        try {
            List<String> defined = new ArrayList<>();
            JSONArray blocks = new JSONArray(definitions.isEmpty() ? "[]" : definitions);
            for (int i = 0; i < blocks.length(); i++) {
                defined.add(blocks.getJSONObject(i).getString("type"));
            }
            for (String file : files.isEmpty() ? new String[0] : files.split(";")) {
                InputStream in = real.getContext().getAssets().open(file);
                String source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                in.close();
                for (String gen : source.split("turtleGen\\['")) {
                    Matcher method = Pattern.compile("^(\\w+)'\\][\\s\\S]*?JSInterface\\.(\\w+)\\(").matcher(gen);
                    if (method.find() && defined.contains(method.group(1))) {
                        List<String> spec = new ArrayList<>(List.of(method.group(2)));
                        for (Matcher f = Pattern.compile("(quote_|Number)\\(block\\.getFieldValue\\('(\\w+)'\\)").matcher(gen); f.find(); ) {
                            spec.add((f.group(1).equals("Number") ? "#" : "") + f.group(2));
                        }
                        generators.put(method.group(1), spec);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Generates the next workspace and hands its code to execute, unless a program is still on its way. */
    private void next() {
        if (programOut || pending.isEmpty()) {
            return;
        }
        StringBuilder code = new StringBuilder();
        try {
            Element xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(pending.poll()))).getDocumentElement();
            for (Node n = xml.getFirstChild(); n != null; n = n.getNextSibling()) {
                for (Node b = n; b != null; b = child(b, "next") == null ? null : child(child(b, "next"), "block")) {
                    if (b.getNodeName().equals("block")) {
                        code.append(generate((Element) b));
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("[Blockly page] generate failed: " + e.getMessage());
            next();
            return;
        }
        programOut = code.length() > 0;
        Object page = getJavascriptInterface("BlocklyJavascriptInterface");
        BRIDGE.execute(() -> ReflectionHelpers.callInstanceMethod(page, "execute",
                ClassParameter.from(String.class, code.toString())));
    }

    private String generate(Element block) {
        List<String> spec = generators.get(block.getAttribute("type"));
        if (spec == null) {
            throw new IllegalArgumentException("Invalid block type: " + block.getAttribute("type"));
        }
        List<String> args = new ArrayList<>();
        for (String field : spec.subList(1, spec.size())) {
            String value = "";
            for (Node f = block.getFirstChild(); f != null; f = f.getNextSibling()) {
                if (f.getNodeName().equals("field") && ((Element) f).getAttribute("name").equals(field.replace("#", ""))) {
                    value = f.getTextContent();
                }
            }
            args.add(field.startsWith("#") ? String.valueOf(Integer.parseInt(value.trim()))
                    : "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'");
        }
        return "window.JSInterface." + spec.get(0) + "(" + String.join(", ", args) + ");\n";
    }

    private static Node child(Node parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals(name)) {
                return n;
            }
        }
        return null;
    }
}
