/*
 * Routes requests to annotated service classes by URL path, picks a handler method by path pattern
 * and request method, and invokes that method through reflection. Registration stores each class
 * in a case-insensitive map keyed by its class-level mapping. processRequest finds the class whose
 * mapping is the shortest matching prefix of the path and scores every annotated public method
 * against the rest of the path. It then fills the chosen method's arguments from path values,
 * body, headers, query and the session before calling it. Failures become ServiceRequestException
 * subclasses, which processRequest turns into a status code and message on the session; secure
 * mode, set separately, limits routing to whitelisted services.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.annotations.PathVariable;
import com.ge.predix.mobile.annotations.RequestCompleteOnReturn;
import com.ge.predix.mobile.annotations.RequestMapping;
import com.ge.predix.mobile.annotations.RequestParam;
import com.ge.predix.mobile.enums.ParamLocation;
import com.ge.predix.mobile.enums.RequestMethod;
import com.ge.predix.mobile.exceptions.BadRequestException;
import com.ge.predix.mobile.exceptions.ForbiddenException;
import com.ge.predix.mobile.exceptions.InternalServerErrorException;
import com.ge.predix.mobile.exceptions.MethodNotAllowedException;
import com.ge.predix.mobile.exceptions.NotFoundException;
import com.ge.predix.mobile.exceptions.ServiceRequestException;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.network.ServiceSession;
import com.ge.predix.mobile.network.URLQueryParser;
import com.ge.predix.mobile.network.URLRequest;
import com.ge.predix.mobile.serviceFoundation.ServiceRouter;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the registry and the secure-mode flag live in fields and are shared by every request; the
 * per-request matching state lives in ServiceDescriptor and MethodDescriptor objects built during
 * lookup.
 */
@Singleton
class ServiceRouterImpl implements ServiceRouter {

    /**
     * Keys are class-level mappings with one leading and one trailing slash removed, the same form
     * request paths are reduced to; registering a second class under an existing key replaces the
     * first.
     */
    private Map<String, Class> registeredServiceMap;
    
    /**
     * Stays false until setSecureMode is called; while true, a request reaching a service whose
     * class mapping is not whitelisted gets ForbiddenException.
     */
    private boolean secureModeFlag;
    
    @Inject
    ServiceFactory serviceFactory;
    
    public ServiceRouterImpl() {
        registeredServiceMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // With javax.inject field injection, the injector sets the annotated field after the
        // constructor runs, so an injected factory replaces this default.
        serviceFactory = new ServiceFactory();
    }
    
    @Override
    public void registerService(Class restController) {
        // A class without a class-level RequestMapping is ignored without error, so it can never
        // be routed to.
        if (restController.isAnnotationPresent(RequestMapping.class)) {
            RequestMapping requestMapping = (RequestMapping) restController.getAnnotation(RequestMapping.class);
            if (requestMapping != null) {
                String uri = formatServiceURI(requestMapping.value());
                registeredServiceMap.put(uri, restController);
            }
        }
    }

    @Override
    public void unregisterService(Class restController) {
        if (restController.isAnnotationPresent(RequestMapping.class)) {
            RequestMapping requestMapping = (RequestMapping) restController.getAnnotation(RequestMapping.class);
            if (requestMapping != null) {
                String uri = formatServiceURI(requestMapping.value());
                // Removal is by key, so this removes whichever class currently holds that mapping,
                // even if a different class registered it.
                registeredServiceMap.remove(uri);
            }
        }
    }

    @Override
    public void unregisterAllServices() {
        registeredServiceMap.clear();
    }

    @Override
    public boolean serviceIsRegistered(Class restController) {
        // Searches values rather than keys, so a class that another class replaced under the same
        // mapping reports false.
        return registeredServiceMap.containsValue(restController);
    }

    @Override
    public int serviceCount() {
        return registeredServiceMap.size();
    }

    @Override
    public void processRequest(ServiceSession serviceSession) {
        try {
            processPMAPIRequest(serviceSession);
        } catch (ServiceRequestException serviceException) {
            ByteArrayOutputStream stackTrace = new ByteArrayOutputStream();
            serviceException.printStackTrace(new PrintWriter(stackTrace, true));
            PredixSDKLogger.debug(this, stackTrace.toString());
            
            // The client gets the exception's own status code, such as 404 for NotFoundException,
            // with its localized message as the body.
            serviceSession.respondWithStatusCodeAndBody(serviceException.statusCode(), serviceException.getLocalizedMessage());
            return;
        } finally {
            // Runs after success and after an error response, so the logged status is whatever
            // response the session holds by then.
            String responseStatusCode = serviceSession.response() != null ? " service response code:" + serviceSession.response().statusCode() : null;
            PredixSDKLogger.trace(this, "finished processing request for url: " + serviceSession.request().url() + ", method: " + serviceSession.request().method() + responseStatusCode);
        }
    }

    @Override
    public boolean isInSecureMode() {
        return secureModeFlag;
    }

    @Override
    public void addServiceProvider(ServiceProvider serviceProvider) {
        serviceFactory.addServiceProvider(serviceProvider);
    }

    @Override
    public void setSecureMode(boolean secureMode) {
        this.secureModeFlag = secureMode;
    }

    /**
     * Resolves the request to a method, invokes it, and normalizes every failure into a
     * ServiceRequestException so the caller needs only one catch.
     */
    void processPMAPIRequest(ServiceSession serviceSession) throws ServiceRequestException {
        if (serviceSession == null) {
            PredixSDKLogger.error(this, "ServiceSession given as null, ServiceSession can never be null!");
            throw new BadRequestException();
        }
        URLRequest request = serviceSession.request();
        if (request != null) {
            PredixSDKLogger.trace(this, "Processing request for url: " + request.url() + ", method: " + request.method());
        }
        // A null descriptor means no registered class mapping is a prefix of the path, which is
        // reported as 404.
        MethodDescriptor methodDescriptor = extractMethodDescriptorFromRequest(request);
        PredixSDKLogger.trace(this, "found methodDescriptor: " + methodDescriptor);
        
        if (methodDescriptor == null) {
          
            throw new NotFoundException();
        }

        try {
            invokeMethod(methodDescriptor, serviceSession);
            
        } catch (InvocationTargetException e) {
            
            // A service that throws a ServiceRequestException chooses its own status; the
            // reflective wrapper is unwrapped so that status survives.
            Throwable targetException = e.getTargetException();
            if (targetException instanceof ServiceRequestException) {
                throw (ServiceRequestException) targetException;
            }
            
            Throwable exception = (targetException == null) ? e : targetException;
            PredixSDKLogger.error(getClass().getName(), "got an exception try to invoke service.  Exception is: "
                    + e.getLocalizedMessage() + " stack trace: " + Arrays.asList(exception.getStackTrace()));
            // Any other failure inside the service becomes a 500 carrying the service's stack
            // trace rather than the reflection wrapper's.
            InternalServerErrorException internalServerErrorException = new InternalServerErrorException(targetException);
            internalServerErrorException.setStackTrace(exception.getStackTrace());
            throw internalServerErrorException;
            
        } catch (ServiceRequestException e) {
            throw e;
            
        } catch (Exception e) {
            
            // Covers reflection failures, such as IllegalAccessException or an argument list that
            // does not fit the method, and runtime exceptions from building arguments or the
            // service instance.
            InternalServerErrorException internalServerErrorException = new InternalServerErrorException(e);
            internalServerErrorException.setStackTrace(e.getStackTrace());
            throw internalServerErrorException;
        }

    }
    
    
    /**
     * For a URL whose path is "/db/items/42", the formatted path "db/items/42" splits into [db,
     * items, 42], which is used both to find the class and to match its methods.
     */
    private MethodDescriptor extractMethodDescriptorFromRequest(URLRequest request)
            throws BadRequestException, MethodNotAllowedException, ForbiddenException, NotFoundException {
        if (request == null || request.url() == null || request.method() == null) {
            throw new BadRequestException();
        }
        
        String path = formatServiceURI(request.url().getPath());
        List<String> pathComponents = Arrays.asList(path.split("/"));
        
        Class serviceProtocolClass = findServiceProtocolClass(pathComponents);
        
        if (serviceProtocolClass == null) {
            return null;
        }
        
        RequestMapping requestMapping = (RequestMapping) serviceProtocolClass.getAnnotation(RequestMapping.class);
        // The class is known to carry RequestMapping here, because registerService stores only
        // annotated classes.
        if (secureModeFlag && !requestMapping.whitelisted()) {
            PredixSDKLogger.error(this, "Requested service not allowed in secure mode!");
            throw new ForbiddenException("Requested service not allowed in secure mode!");
        }
        
        // A mapping of several segments, such as "a/b", is one service segment below.
        int serviceSegments = formatServiceURI(requestMapping.value()).split("/").length;
        // With mapping "a/b" and components [a, b, c], the sublist starts at index 1 and gives [b,
        // c]; index 0 always holds the last service segment, which later steps skip.
        return findMethodForServiceRequest(serviceProtocolClass, pathComponents.subList(serviceSegments - 1, pathComponents.size()), request.method());
    }

    
    private MethodDescriptor findMethodForServiceRequest(Class serviceProtocolClass, List<String> pathComponents,
            RequestMethod requestMethod) throws NotFoundException, MethodNotAllowedException, BadRequestException {

        // Becomes the components after index 0 joined by "/", so [db, items, 42] gives "items/42"
        // and a lone [db] gives "".
        String serviceMethodName = getServiceMappingName(pathComponents, serviceProtocolClass);
        
        Method[] methods = serviceProtocolClass.getMethods();
        
        MethodDescriptor closestMatch = findBestPotentialMatch(serviceProtocolClass,
                pathComponents, requestMethod, serviceMethodName,
                methods);
        
        if (closestMatch != null) {
            return closestMatch;
        }
        
        // A known service with no method whose mapping fits the path is reported as 400, not 404.
        throw new BadRequestException();
    }

    /**
     * Walks every annotated public method and keeps the one whose mapping fits the method path
     * with the most components in place; ties go to the weight rule, and ties that rule leaves
     * open depend on the order getMethods returns, which Java does not specify.
     */
    private MethodDescriptor findBestPotentialMatch(Class serviceProtocolClass, List<String> pathComponents,
            RequestMethod requestMethod, String serviceMethodName, Method[] methods)
            throws MethodNotAllowedException {
        
        MethodDescriptor closestMatch = null;
        int bestMatch = -1;
        boolean foundServiceButCouldNotMatchMethod = false;
        
        for (Method method : methods) {
            RequestMapping annotation = method.getAnnotation(RequestMapping.class);
            if (annotation != null) {
                String mappingURI = formatServiceURI(annotation.value());
                List<RequestMethod> annotationMethods = Arrays.asList(annotation.method());
                List<String> serviceURIComponents = Arrays.asList(mappingURI.split("/"));
                // Counts mapping components found at their expected position, giving each method a
                // score that orders the candidates.
                int matchingComponents = getTotalMatchingComponents(pathComponents, serviceURIComponents);
                // A fresh descriptor is built for each method, so values captured while testing
                // one mapping never leak into another.
                ServiceDescriptor serviceDescriptor = processMapping(serviceMethodName, mappingURI, serviceProtocolClass);

                // A method qualifies only when processMapping fully matched its mapping, either
                // literally or by rewriting variables and wildcards until the path equals the
                // mapping.
                if (mappingURI.equals(serviceDescriptor.serviceURI) && matchingComponents >= bestMatch) {
                    
                    String closestServiceURI = closestMatch == null ? "" : closestMatch.serviceDescriptor.serviceURI;

                    boolean matchHasMoreWeight = newMatchHasMoreWeight(mappingURI, closestServiceURI);
                    // An equal score replaces the current choice only when the weight rule prefers
                    // the new mapping.
                    if ( matchingComponents > bestMatch || matchHasMoreWeight) {

                        // A candidate whose path fits but whose allowed methods exclude the
                        // request method is not taken.
                        if (annotationMethods.contains(requestMethod)) {
                            closestMatch = new MethodDescriptor(method, serviceDescriptor);
                            bestMatch = matchingComponents;
                            foundServiceButCouldNotMatchMethod = false;
                            
                            // An empty method mapping that matched an empty method path is the
                            // service's root handler, and no later method can score higher, so
                            // scanning stops.
                            if (mappingURI.length() == 0 && serviceDescriptor.serviceURI.length() == 0) {
                                break;
                            }
                        } else if (closestMatch == null) {
                            // This flag is set only while nothing has been chosen and is cleared
                            // whenever a match is taken, so when it is still set at the end, no
                            // match was found.
                            foundServiceButCouldNotMatchMethod = true;
                        }
                    }
                }
            }
        }
        
        if (foundServiceButCouldNotMatchMethod) {
            // The path fitted some method but never with this request method, which is reported as
            // 405.
            throw new MethodNotAllowedException();
        }
        return closestMatch;
    }

    private boolean newMatchHasMoreWeight(String mappingURI, String closestServiceURI) {
        return !mappingURI.endsWith("*") || (mappingURI.endsWith("*") && !closestServiceURI.endsWith("}"));
    }

    /**
     * Mapping component i counts only when its first occurrence in the path is at index i+1,
     * offset by the service segment at index 0; [db, items, 42] against "items/{id}" scores 1,
     * since "{id}" never appears literally.
     */
    private int getTotalMatchingComponents(List<String> pathComponents, List<String> serviceURIComponents) {
        int match = 0;
        for (int i = 0; i < serviceURIComponents.size(); i++) {
            String serviceURIComponent = serviceURIComponents.get(i);
            if (pathComponents.indexOf(serviceURIComponent) == i+1) {
                ++match;
            }
        }
        return match;
    }
    
    /**
     * Always returns the same descriptor; success shows only as serviceURI equal to the mapping,
     * so a failed step leaves it unchanged or partly rewritten and the caller's equality test
     * rejects it.
     */
    private ServiceDescriptor processURI(ServiceDescriptor serviceDescriptor, String mappingURI, int offset) {
        String remainingURIString = mappingURI.substring(offset, mappingURI.length());
        if (remainingURIString.contains("{")) {
            ServiceDescriptor matchedDescriptor = extractDescriptorWithPathVariable(serviceDescriptor, mappingURI, offset);
            if (matchedDescriptor != null) {
                return matchedDescriptor;
            }
            
        } else if (remainingURIString.endsWith("*")) {
            
            if (extractWildCardDescriptor(serviceDescriptor, mappingURI)) {
                return serviceDescriptor;  
            }
        }

        return serviceDescriptor;
    }

    private boolean extractWildCardDescriptor(ServiceDescriptor serviceDescriptor, String mappingURI) {
        int wildcardIndex = mappingURI.indexOf("*");
        if (wildcardIndex > -1) {
            String frontURI = mappingURI.substring(0, wildcardIndex);
            if (serviceDescriptor.serviceURI.startsWith(frontURI)) {
                serviceDescriptor.serviceURI = mappingURI;
                return true;
            }
        }
        return false;
    }

    /**
     * This replaces one "{...}" segment of the requested path with the placeholder text and checks
     * whether the result now equals the mapping. For example, mapping "items/{id}" and path
     * "items/42" give variableStart 6 and value "42", and the rewritten path "items/{id}" is a full
     * match. The same offset is valid in both strings only because the path is checked to start
     * with the same prefix.
     */
    private ServiceDescriptor extractDescriptorWithPathVariable(ServiceDescriptor serviceDescriptor,
            String mappingURI, int offset) {
        int variableStart = mappingURI.indexOf("{", offset);
        String frontString = mappingURI.substring(0, variableStart);

        // short circuit this section if there aren't any matching paths at this point
        if (serviceDescriptor.serviceURI.startsWith(frontString)) {

            // The variable's text in the mapping ends at the next slash or at the end, giving for
            // example "{id}".
            int endIndex = mappingURI.indexOf("/", variableStart);
            if (endIndex == -1) {
                endIndex = mappingURI.length();
            }

            String pathVariable = mappingURI.substring(variableStart, endIndex);
            // Searching the path from the same offset finds where the value ends, since both
            // strings agree up to variableStart.
            int indexOfSlash = serviceDescriptor.serviceURI.indexOf("/", variableStart);

            // default to the length of the string
            if (indexOfSlash == -1) {
                indexOfSlash = serviceDescriptor.serviceURI.length();
            }

            String remainingURIString = mappingURI.substring(endIndex, mappingURI.length());

            String pathVariableValue = serviceDescriptor.serviceURI.substring(variableStart, indexOfSlash);
            // The value is replaced where it stands, even when the same text occurs earlier.
            String serviceURI = serviceDescriptor.serviceURI.substring(0, variableStart) + pathVariable + serviceDescriptor.serviceURI.substring(indexOfSlash);

            // Mapping "users/{u}/posts/{p}" with path "users/7/posts/9" first rewrites to
            // "users/{u}/posts/9", which is not equal yet, so the next branch captures "7" and
            // recurses from offset 9.
            if (mappingURI.equals(serviceURI)) {
                // the whole mapping now matches the requested uri

                serviceDescriptor.pathValues.add(pathVariableValue);
                serviceDescriptor.serviceURI = serviceURI;
                return serviceDescriptor;

            } else if (remainingURIString.contains("{")) {

                // more path variables follow, keep processing the rest of the mapping

                serviceDescriptor.pathValues.add(pathVariableValue);
                serviceDescriptor.serviceURI = serviceURI;
                // Rewriting before recursing keeps offsets aligned: the path now holds "{u}" like
                // the mapping, so the next variable's index fits both strings, and the recursion
                // then captures "9".
                return processURI(serviceDescriptor, mappingURI, endIndex);

            } else if (remainingURIString.endsWith("*")) {

                // short circuit, this is valid matching wildcard
                serviceDescriptor.pathValues.add(pathVariableValue);
                serviceDescriptor.serviceURI = mappingURI;
                return serviceDescriptor;
            } else if ("{*}".equals(pathVariable)) {
                // Mapping "files/{*}" with path "files/a/b" first captures only "a", so this
                // branch recaptures "a/b", everything from the variable to the end.
                String remainingPathVariables = serviceDescriptor.serviceURI.substring(variableStart);
                // short circuit, capture the rest of the string from the same path variable
                serviceDescriptor.pathValues.add(remainingPathVariables);
                serviceDescriptor.serviceURI = mappingURI;
                return serviceDescriptor;
            }
        }

        // Null when the text before the variable differs, or when the rewritten path still differs
        // and no variable, wildcard or "{*}" remains to explain the difference.
        return null;
    }
    
    private ServiceDescriptor processMapping(String serviceMethodName, String mappingURI, Class serviceClass) {
        ServiceDescriptor serviceDescriptor = new ServiceDescriptor(serviceMethodName, serviceClass);
        // Matching starts at offset 0 with serviceURI set to the requested method path.
        return processURI(serviceDescriptor, mappingURI, 0);
    }
    
    private void invokeMethod(MethodDescriptor methodDescriptor, ServiceSession serviceSession)
            throws InvocationTargetException, IllegalAccessException, ServiceRequestException {
        Method method = methodDescriptor.method;
        List<String> pathValues = methodDescriptor.serviceDescriptor.pathValues;

        Class[] parameterTypes = method.getParameterTypes();
        List<Object> arguments = new ArrayList<Object>(parameterTypes.length);

        URLRequest request = serviceSession.request();
        if (request == null) {
            throw new InternalServerErrorException();
        }
        
        // Annotated arguments must be added first, because the session is inserted by index among
        // them afterwards.
        addAnnotationParametersToCallList(method, arguments, pathValues, request);
        addPMAPIToMethodParametersIfNeeded(serviceSession, parameterTypes, arguments);

        // The instance comes from serviceFactory for the class chosen during lookup.
        Object service = serviceFactory.createServiceForClass(methodDescriptor.serviceDescriptor.serviceClass);
        PredixSDKLogger.trace(this, "Loaded Service: " + service);
        
        PredixSDKLogger.trace(this, "Invoking Service: " + service + " with arguments: "
                + Arrays.asList(arguments.toArray()));
        
        // The return value is discarded; a service replies through the ServiceSession it was
        // given.
        method.invoke(service, arguments.toArray());
        
        PredixSDKLogger.trace(this, "Returned from service: " + service + " invocation");

        // After the service returns, lets evaluate if we should mark the request as complete:
        RequestCompleteOnReturn requestCompleteAnnotation = method.getAnnotation(RequestCompleteOnReturn.class);
		// With RequestCompleteOnReturn the router completes the session after a normal return;
		// without it, this method leaves the session as the service left it.
		if (requestCompleteAnnotation != null) {
			serviceSession.respondAndCompleteSession();
            PredixSDKLogger.trace(this, "Set session complete");
		}
    }

    /**
     * Inserts the session at the index of the first ServiceSession parameter, so it lands between
     * annotated arguments in parameter order; an index beyond the list raises
     * IndexOutOfBoundsException, which becomes a 500 upstream.
     */
    private void addPMAPIToMethodParametersIfNeeded(ServiceSession serviceSession, Class[] parameterTypes,
            List<Object> arguments) {
        for (int i = 0; i < parameterTypes.length; i++) {
            Class param = parameterTypes[i];
            if (param == ServiceSession.class) {
                arguments.add(i, serviceSession);
                break;
            }
        }
    }

    /**
     * Only the first annotation of each parameter is examined, and parameters with neither
     * annotation get no argument here.
     */
    private void addAnnotationParametersToCallList(Method method,
            List<Object> arguments, List<String> pathValues,
            URLRequest request) throws BadRequestException {
        Annotation[][] allMethodAnnotations = method.getParameterAnnotations();
        for (Annotation[] parameterAnnotations : allMethodAnnotations) {
            if (parameterAnnotations.length > 0) {
                Annotation parameterAnnotation = parameterAnnotations[0];

                if (parameterAnnotation instanceof RequestParam) {
                    RequestParam requestParam = (RequestParam) parameterAnnotation;
                    Object argument = extractParameterValueFromRequest(
                            requestParam, request);

                    // A missing optional parameter is passed as null, while a missing required one
                    // fails with 400.
                    if (argument == null && requestParam.required()) {
                        throw new BadRequestException();
                    }
                    
                    PredixSDKLogger.trace(this, "adding request param: " + argument + " to request: " + request);
                    arguments.add(argument);

                } else if (parameterAnnotation instanceof PathVariable) {

                    // Path values are used in the order they were captured, one for each
                    // PathVariable parameter; once none remain, further PathVariable parameters
                    // get no argument.
                    if (pathValues.size() > 0) {
                        String pathVariable = extractPathVariable(pathValues, request);
                        PredixSDKLogger.trace(this, "adding path variable: " + pathVariable + " to request: " + request);
                        arguments.add(pathVariable);
                    }
                }
            }
        }
    }

    // this method will check the supplied url to see if it has a query param.  if so, it will append that to the 
    // path variable and return it
    private String extractPathVariable(List<String> pathValues, URLRequest request) {

        // Removing from the descriptor's list consumes each value, so the next call gets the next
        // one.
        String pathVariable = pathValues.remove(0);
        URL url = request.url();
        
        // check to see if we're to use the url to figure out the parameter
        if (pathVariable != null && pathVariable.contains("/") && url != null) {

            String query = url.getQuery();
            if (query != null && query.length() > 0) {
                pathVariable = pathVariable + "?" + url.getQuery();
            }
        }

        return pathVariable;
    }
    
    /**
     * Body, then headers, then query, each only if listed in the parameter's locations; the first
     * non-null value wins.
     */
    private Object extractParameterValueFromRequest(RequestParam requestParam, URLRequest request) {
        String parameterKey = requestParam.value();
        List<ParamLocation> paramLocations = Arrays.asList(requestParam.location());
        
        Object argument = extractRequestParameterFromBody(parameterKey, request, paramLocations);
        if (argument != null) {
            return argument;
        }
        
        argument = extractRequestParameterFromHeaders(parameterKey, request, paramLocations);
        if (argument != null) {
            return argument;
        }

        return extractRequestParameterFromQuery(parameterKey, request, paramLocations);
    }

    private Object extractRequestParameterFromBody(String parameterKey, URLRequest request, List<ParamLocation> requestParameterLocations) {
       
        Object argument = null;
        if (!requestParameterLocations.contains(ParamLocation.BODY)) {
            return argument;
        }

        try {
            JSONObject body = request.bodyAsJsonObject();
            // In org.json, get throws JSONException for a missing key as well as a non-JSON body,
            // so both cases yield null.
            argument = body.get(parameterKey);
        } catch (JSONException ignore) {
            // not json in the body of the request
        }
        
        return argument;        
    }
    
    private Object extractRequestParameterFromHeaders(String parameterKey, URLRequest request, List<ParamLocation> requestParameterLocations) {
        
        Object argument = null;
        if (!requestParameterLocations.contains(ParamLocation.HEADER)) {
            return argument;
        }
        
        // Several values for one header are joined with commas, so ["a", "b"] becomes "a,b".
        List<String> headerValues = request.headerValue(parameterKey);            
        if (headerValues != null) {

            StringBuilder stringBuilder = new StringBuilder();    
            for (int i = 0; i < headerValues.size(); i++) {

                if (i != 0) {
                    stringBuilder.append(",");
                }

                stringBuilder.append(headerValues.get(i));
            }

            argument = stringBuilder.toString();
        }
        
        return argument;        
    }

    private Object extractRequestParameterFromQuery(String parameterKey,
            URLRequest request, List<ParamLocation> requestParameterLocations) {
        
        Object argument = null;

        if (!requestParameterLocations.contains(ParamLocation.QUERY)) {
            return argument;
        }

        try {
            // A URL that cannot be parsed as a URI yields null, as if the parameter were absent.
            URLQueryParser queryParams = new URLQueryParser(request.url());
            argument = queryParams.getValueForParameter(parameterKey);
        } catch (URISyntaxException e) {
            return argument;
        }
        
        return argument;        
    }

    
    
    /**
     * Drops index 0, the last service segment, and rejoins the rest with "/" to form the path that
     * method mappings are matched against.
     */
    private String getServiceMappingName(List<String> pathComponents, Class serviceProtocolClass) {
        RequestMapping classRequestMapping = (RequestMapping) serviceProtocolClass.getAnnotation(RequestMapping.class);
        String classServiceName = classRequestMapping == null ? "" : formatServiceURI(classRequestMapping.value());
        StringBuilder builder = new StringBuilder();

        List<String> subComponents = pathComponents.subList(1, pathComponents.size());
        for (String component : subComponents) {
            builder.append(component).append("/");
        }

        int endIndex = builder.length() > 0 ? builder.length() - 1 : 0;
        return builder.substring(0, endIndex);
    }

    /**
     * Tries growing prefixes shortest first, "db", then "db/items", then "db/items/42", so when
     * both "a" and "a/b" are registered, "a" wins.
     */
    private Class findServiceProtocolClass(List<String> pathComponents) {
        StringBuilder builder = new StringBuilder("");
        Class serviceProtocolClass = null;
        
        for (String subPath : pathComponents) {
            
            builder.append(subPath);
            serviceProtocolClass = registeredServiceMap.get(builder.toString());
            
            if (serviceProtocolClass != null) {
                // We Found the Service
                break;
            }
            
            builder.append("/");
        }
        return serviceProtocolClass;
    }
    
    /**
     * serviceURI starts as the requested method path and is rewritten toward the mapping while
     * matching; pathValues holds captured variable values in mapping order.
     */
    private class ServiceDescriptor {
        
        String serviceURI;
        Class serviceClass;
        List<String> pathValues;
        
        ServiceDescriptor(String serviceMethodName, Class serviceClass) {
            pathValues = new ArrayList<String>();
            this.serviceURI = serviceMethodName;
            this.serviceClass = serviceClass;
        }
    }
    
    /**
     * Pairs the chosen handler with the descriptor whose captured values feed its PathVariable
     * arguments.
     */
    private class MethodDescriptor {
        public Method method;
        ServiceDescriptor serviceDescriptor;
        
        MethodDescriptor(Method method, ServiceDescriptor serviceDescriptor) {
            this.method = method;
            this.serviceDescriptor = serviceDescriptor;
        }
    } 

    /**
     * Removes at most one leading and one trailing slash, so "/db/" becomes "db" and "//db" keeps
     * one slash.
     */
    private String formatServiceURI(String uri) {
        if (uri.startsWith("/")) {
            uri = uri.substring(1);
        }
        return stripTrailingSlash(uri);
    }
    
    private String stripTrailingSlash(String string) {
        if (!string.endsWith("/")) {
            return string;
        }
        // Whitespace is trimmed only when a trailing slash was removed; a string without one is
        // returned unchanged.
        return string.substring(0, string.length() - 1).trim();
    }

}
