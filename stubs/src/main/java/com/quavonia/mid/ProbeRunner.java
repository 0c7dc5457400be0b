// The probe host's part, a stand-in for the host that loads and runs the probes. Arguments: a probe
// class (a simple name in com.quavonia.analytics.probe, or a full name), then name=file pairs whose
// file contents become the probe's parameters. It runs the probe, prints every result, then fires
// the shutdown event to the registered listeners and exits. Like the host, it makes its run folder
// (MID_RUN_DIR) when that is not there yet.
package com.quavonia.mid;

import com.quavonia.mid.events.MIDServerShutdownEvent;
import com.quavonia.mid.probe.AProbe;
import com.quavonia.mid.services.Events;
import com.quavonia.mid.services.FileSystem;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ProbeRunner {
    public static void main(String[] args) throws Exception {
        String className = args[0].contains(".") ? args[0] : "com.quavonia.analytics.probe." + args[0];
        FileSystem.get().getHomeDir().mkdirs();
        Map<String, String> parameters = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            parameters.put(args[i].substring(0, eq),
                    new String(Files.readAllBytes(Paths.get(args[i].substring(eq + 1))), StandardCharsets.UTF_8));
        }
        AProbe probe = (AProbe) Class.forName(className).getConstructor(Map.class).newInstance(parameters);
        probe.probe();
        for (AProbe.Result result : probe.getResults()) {
            if (result.getError() != null) {
                System.out.println("error: " + result.getError());
            }
            for (Map.Entry<String, String> attribute : result.getAttributes().entrySet()) {
                System.out.println(attribute.getKey() + ": " + attribute.getValue());
            }
        }
        Events.fire(new MIDServerShutdownEvent());
        System.exit(0);
    }
}
