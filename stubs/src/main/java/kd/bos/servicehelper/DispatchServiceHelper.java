// Stand-in for the host platform's service dispatcher: calls the named service's implementation
// in-process. The resource biz-services.properties maps "app.module.ServiceName" to the class;
// the method of that name taking as many arguments is invoked on a new instance.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    public static Object invokeBizService(String appId, String moduleId, String serviceName, String methodName, Object... params) {
        Properties services = new Properties();
        try (InputStream in = DispatchServiceHelper.class.getResourceAsStream("/biz-services.properties")) {
            if (in != null) {
                services.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String className = services.getProperty(appId + "." + moduleId + "." + serviceName);
        if (className == null) {
            throw new KDBizException("No service " + serviceName + " in " + appId + "." + moduleId + ".");
        }
        try {
            Class<?> cls = Class.forName(className);
            for (Method m : cls.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    return m.invoke(cls.getDeclaredConstructor().newInstance(), params);
                }
            }
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new KDBizException("No method " + methodName + " in service " + serviceName + ".");
    }
}
