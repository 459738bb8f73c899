/*
 * Adapts the base REST client to this app's server: constructors point it at API_URL, init() adds
 * a Jackson JSON converter and 30-second timeouts, and each Async method wraps a base-class call
 * in a ClientAsyncTask whose result is handed to the given callback. User records move between
 * server Entity objects and EMUser through createUserFromEntity and createEntityFromUser, which
 * share the fixed property names in DEFAUAL_PROPS. queryUser and getAllUsersSync run on the
 * calling thread, turning ResourceAccessException into EMNetworkUnconnectedException, and other
 * exceptions or non-empty response error strings into EaseMobException.
 */
package org.usergrid.android.client;

import android.text.TextUtils;

import com.easemob.user.EMUser;
import com.easemob.user.EaseMobUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.POJONode;
import com.ixsarex.exceptions.EMNetworkUnconnectedException;
import com.ixsarex.exceptions.EaseMobException;
import com.ixsarex.util.EMLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.springframework.http.HttpMethod;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.ResourceAccessException;
import org.usergrid.android.client.callbacks.ApiResponseCallback;
import org.usergrid.android.client.callbacks.ClientAsyncTask;
import org.usergrid.android.client.callbacks.QueryResultsCallback;
import org.usergrid.java.client.entities.Entity;
import org.usergrid.java.client.entities.User;
import org.usergrid.java.client.response.ApiResponse;
import org.usergrid.java.client.utils.JsonUtils;

public class Client extends org.usergrid.java.client.Client {
	/**
	 * Used in milliseconds for both the read timeout and the connect timeout in init().
	 */
	private static final int READ_TIMEOUT = 30000;
	private static final String TAG = Client.class.getSimpleName();
	public static final String API_URL =  EaseMobUser.EASEMOB_API_URL;
	public static final String CLOUDCODE_URL = EaseMobUser.EASEMOB_CLOUDCODE_URL+"/management/rest";
	public static int uuidForType = 10000;
	/**
	 * Properties that map to dedicated EMUser fields; createUserFromEntity copies only names
	 * outside this set as extra properties.
	 */
	private final static String DEFAUAL_PROPS[] = { "username", "eid", "nick",
			"signature", "picture", "department", "mobile", "telphone" };
	private final static HashSet<String> defaultKeySet = new HashSet<String>(
			Arrays.asList(DEFAUAL_PROPS));

	public Client() {
		super();
		// Runs after super() so the base class's URL is replaced by API_URL.
		setApiUrl(API_URL);
	}

	/**
	 * Same as the no-argument constructor but passes the application id to the base class.
	 */
	public Client(String applicationId) {
		super(applicationId);
		setApiUrl(API_URL);
	}

	@Override
	public void init() {
		// make it JSON with default Jackson,
		restTemplate.getMessageConverters().add(
				new MappingJackson2HttpMessageConverter());
		// Timeouts are set only for these two factory types; any other request factory keeps its
		// own timeouts, while the JSON converter is appended in every case.
		if (restTemplate.getRequestFactory() instanceof SimpleClientHttpRequestFactory) {
			((SimpleClientHttpRequestFactory) restTemplate.getRequestFactory())
					.setReadTimeout(READ_TIMEOUT);
			((SimpleClientHttpRequestFactory) restTemplate.getRequestFactory())
					.setConnectTimeout(READ_TIMEOUT);
		} else if (restTemplate.getRequestFactory() instanceof HttpComponentsClientHttpRequestFactory) {
			((HttpComponentsClientHttpRequestFactory) restTemplate
					.getRequestFactory()).setReadTimeout(READ_TIMEOUT);
			((HttpComponentsClientHttpRequestFactory) restTemplate
					.getRequestFactory()).setConnectTimeout(READ_TIMEOUT);
		}
	}

	/**
	 * The Async methods share one pattern: doTask() runs the blocking base-class call inside a
	 * ClientAsyncTask, and execute() starts it so the result reaches the callback instead of being
	 * returned.
	 */
	public void authorizeAppUserAsync(final String email,
			final String password, ApiResponseCallback callback) {
		ClientAsyncTask<ApiResponse> task = new ClientAsyncTask<ApiResponse>(
				callback) {
			@Override
			public ApiResponse doTask() {
				return authorizeAppUser(email, password);
			}
		};
		task.execute();
	}

	public void authorizeAppUserViaPinAsync(final String email,
			final String pin, ApiResponseCallback callback) {
		ClientAsyncTask<ApiResponse> task = new ClientAsyncTask<ApiResponse>(
				callback) {
			@Override
			public ApiResponse doTask() {
				return authorizeAppUserViaPin(email, pin);
			}
		};
		task.execute();
	}

	public void authorizeAppUserViaFacebookAsync(
			final String fb_access_token,
			ApiResponseCallback callback) {
		ClientAsyncTask<ApiResponse> task = new ClientAsyncTask<ApiResponse>(
				callback) {
			@Override
			public ApiResponse doTask() {
				return authorizeAppUserViaFacebook(fb_access_token);
			}
		};
		task.execute();
	}

	public void authorizeAppClientAsync(final String clientId,
			final String clientSecret, ApiResponseCallback callback) {
		ClientAsyncTask<ApiResponse> task = new ClientAsyncTask<ApiResponse>(
				callback) {
			@Override
			public ApiResponse doTask() {
				return authorizeAppClient(clientId, clientSecret);
			}
		};
		task.execute();
	}

	/**
	 * Sends every property of the User, with the username identifying the entity to update.
	 */
	public void updateUserAsync(final User user, ApiResponseCallback callback) {
		ClientAsyncTask<ApiResponse> task = new ClientAsyncTask<ApiResponse>(
				callback) {
			@Override
			public ApiResponse doTask() {
				return updateEntity(user.getAllProperties(), user.getUsername());
			}
		};
		task.execute();
	}

	public void updateUserAsync(final EMUser user,
			final String[] propertyKeys, ApiResponseCallback callback) {
		ClientAsyncTask<ApiResponse> task = new ClientAsyncTask<ApiResponse>(
				callback) {
			@Override
			public ApiResponse doTask() {
				Map<String, Object> allProperties = user.getAllProperties();
				Map<String, Object> properties;
				// A null key array sends every property; otherwise only the listed keys are sent,
				// and a key absent from the user is sent with a null value.
				if (propertyKeys == null) {
					properties = allProperties;
				} else {
					properties = new HashMap<String, Object>();
					for (String key : propertyKeys) {
						properties.put(key, allProperties.get(key));
					}
				}
				// Set in both branches, so the request always carries type "user" and overrides
				// any "type" already in the map.
				properties.put("type", "user");
				return updateEntity(properties, user.getUsername());
			}
		};
		task.execute();
	}
	
	/**
	 * Sends a single attribute plus type "user" for the named user, without loading the user's
	 * other properties.
	 */
	public void updateUserAttrAsync(final String userName, final String attr,final Object attrObj, ApiResponseCallback callback) {
	  ClientAsyncTask<ApiResponse> task = new ClientAsyncTask<ApiResponse>(
	      callback) {
	    @Override
	    public ApiResponse doTask() {
	      Map<String, Object> properties = new HashMap<String, Object>();
	      properties.put("type", "user");
	      properties.put(attr,attrObj);
	      return updateEntity(properties , userName);
	    }
	  };
	  task.execute();
	}
	
	public void queryEntitiesRequestAsync(QueryResultsCallback callback,
			final HttpMethod method, final Map<String, Object> params,
			final Object data, final String... segments) {
		// The task is typed on Query, so the callback receives the paged Query rather than a bare
		// ApiResponse.
		ClientAsyncTask<Query> task = new ClientAsyncTask<Query>(callback) {
			@Override
			public Query doTask() {
				return queryEntitiesRequest(method, params, data, segments);
			}
		};
		task.execute();
	}
	
	public EMUser queryUser(String userName) throws EaseMobException{
		
		// 转义引号，避免用户名改变查询语句
		String escapedName = userName == null ? null : userName.replace("\\", "\\\\").replace("'", "\\'");
		String queryStr = "select * where username = '" + escapedName+"'";
		Query query = null;
		// Network failures surface as EMNetworkUnconnectedException; every other exception from
		// the query, including its message, becomes a plain EaseMobException.
		try{
			query = queryUsers(queryStr);
		}catch (ResourceAccessException re) {
			throw new EMNetworkUnconnectedException(re.getMessage());
		}catch (Exception e) {
			throw new EaseMobException(e.getMessage());
		}
		ApiResponse response = query.getResponse();
		// A null or empty error string counts as success; anything else is thrown.
		if(response.getError()!=null && !"".equals(response.getError())){
			throw new EaseMobException(response.getError());
		}
		Entity userEntity =response.getFirstEntity();
		// No matching user is reported as an exception rather than a null return.
		if(userEntity == null){
			throw new EaseMobException("getContact with useName["+userName+"] returns null");
		}
		return createUserFromEntity(userEntity);
	}

	public void queryUsersAsync(QueryResultsCallback callback) {
		// Requests the path applicationId/users with no query parameters or body.
		queryEntitiesRequestAsync(callback, HttpMethod.GET, null, null,
				getApplicationId(), "users");
	}

	public void queryUsersAsync(final String queryString,
			QueryResultsCallback callback) {
		Map<String, Object> params = new HashMap<String, Object>();
		// The query string travels in the "ql" parameter of a GET on applicationId/users.
		params.put("ql", queryString);
		queryEntitiesRequestAsync(callback, HttpMethod.GET, params, null,
				getApplicationId(), "users");
	}

	/**
	 * Creates a connection of connectionType from the connecting entity to connectedEntityId on a
	 * background task.
	 */
	public void connectEntitiesAsync(final String connectingEntityType,
			final String connectingEntityId,
			final String connectionType, final String connectedEntityId,
			ApiResponseCallback callback) {
		ClientAsyncTask<ApiResponse> task = new ClientAsyncTask<ApiResponse>(
				callback) {
			@Override
			public ApiResponse doTask() {
				return connectEntities(connectingEntityType, connectingEntityId,
						connectionType, connectedEntityId);
			}
		};
		task.execute();
	}

	/**
	 * Removes the connection that connectEntitiesAsync would create, with the same four
	 * identifying arguments.
	 */
	public void disconnectEntitiesAsync(final String connectingEntityType,
			final String connectingEntityId,
			final String connectionType, final String connectedEntityId,
			ApiResponseCallback callback) {
		ClientAsyncTask<ApiResponse> task = new ClientAsyncTask<ApiResponse>(
				callback) {
			@Override
			public ApiResponse doTask() {
				return disconnectEntities(connectingEntityType, connectingEntityId,
						connectionType, connectedEntityId);
			}
		};
		task.execute();
	}

	public void queryEntityConnectionsAsync(
			final String connectingEntityType, final String connectingEntityId,
			final String connectionType, final String queryString,
			QueryResultsCallback callback) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ql", queryString);
		// The path is applicationId/connectingEntityType/connectingEntityId/connectionType,
		// filtered by the "ql" query string.
		queryEntitiesRequestAsync(callback, HttpMethod.GET, params, null,
				getApplicationId(), connectingEntityType, connectingEntityId, connectionType);
	}
	
	/**
	 * The argument is ignored; every entity type gets the current value of uuidForType.
	 */
	public static int getUUID(String entityType){
		return uuidForType;
	}
	
	public static EMUser createUserFromEntity(Entity userEntity){
		EMUser emUser = new EMUser();
		Map<String, JsonNode> properties = userEntity.getJsonProperties();
		emUser.setUserName(JsonUtils.getStringProperty(properties, "username"));
		emUser.setEid(JsonUtils.getStringProperty(properties, "eid"));
		// An empty or missing nick falls back to the username, so a user with username alice and
		// no nick gets nick alice.
		emUser.setNick(TextUtils.isEmpty(JsonUtils.getStringProperty(properties, "nick"))?
		               JsonUtils.getStringProperty(properties, "username"):
		                 JsonUtils.getStringProperty(properties, "nick"));
		emUser.setSignature(JsonUtils.getStringProperty(properties, "signature"));
		emUser.setAvatorUrl(JsonUtils.getStringProperty(properties, "picture"));
		emUser.setOrganization(JsonUtils.getStringProperty(properties, "department"));
		emUser.setTelephone(JsonUtils.getStringProperty(properties, "telphone"));
		emUser.setMobile(JsonUtils.getStringProperty(properties, "mobile"));
		// Only names outside defaultKeySet are copied here, so the fixed fields set above are not
		// stored a second time as extra properties.
		Map<String, Object> allProperties = userEntity.getAllProperties();
		Iterator<String> iterator = allProperties.keySet().iterator();
		while (iterator.hasNext()) {
			String propertyName = iterator.next();
			if (!defaultKeySet.contains(propertyName)) {
				Object property = allProperties.get(propertyName);
				if (property instanceof Integer) {
					emUser.setProperty(propertyName,
							((Integer) property).intValue());
				}else if (property instanceof String) {
					emUser.setProperty(propertyName,
							(String) property);
				} else if (property instanceof Long) {
					emUser.setProperty(propertyName,
							((Long) property).longValue());
				} else if (property instanceof Boolean) {
					emUser.setProperty(propertyName,
							((Boolean) property).booleanValue());
				} else if(property instanceof JsonNode){
					
					// A POJO node hands over the wrapped Java object; any other JsonNode is stored
					// as its asText() string.
					if(((JsonNode)property).isPojo()){
						POJONode node = (POJONode)property;
						emUser.setProperty(propertyName,node.getPojo());
					}else{
						System.err.println("set the json string as attriburte");
						emUser.setProperty(propertyName,((JsonNode)property).asText());
					}
				}else{
			      // Values of any other type are logged to standard error and not copied.
			      System.err.println("unsupported extra property:"+propertyName+" class:"+property.getClass().getName());
				}
			}
		}
		EMLog.d("client", "new emuser:"+emUser.dumpAttributes());
		return emUser;
	}
	
	/**
	 * Reverse of createUserFromEntity: the eight fixed fields go under the same property names,
	 * then each extra property follows.
	 */
	public static Entity createEntityFromUser(EMUser emUser){
		Entity userEntity = new Entity();
		userEntity.setProperty("username", emUser.getUsername());
		userEntity.setProperty("eid", emUser.getEid());
		userEntity.setProperty("nick",emUser.getNick());
		userEntity.setProperty("signature",emUser.getSignature());
		userEntity.setProperty("picture",emUser.getAvatorUrl());
		userEntity.setProperty("department",emUser.getOrganization());
		userEntity.setProperty("mobile",emUser.getMobile());
		userEntity.setProperty("telphone",emUser.getTelephone());
		
        // Integer, String, Long and Boolean are stored as is; any other non-null value is turned
        // into a JsonNode by a new ObjectMapper. A null value matches no branch and is left out.
        Map<String,Object> extraAttrs = emUser.getProperties();
        for (Entry<String, Object> entry : extraAttrs.entrySet()) {
          Object property = entry.getValue();
          if (property instanceof Integer) {
            userEntity.setProperty(entry.getKey(),
                ((Integer) property).intValue());
        }else if (property instanceof String) {
          userEntity.setProperty(entry.getKey(),
                  (String) property);
        } else if (property instanceof Long) {
          userEntity.setProperty(entry.getKey(),
                  ((Long) property).longValue());
        } else if (property instanceof Boolean) {
          userEntity.setProperty(entry.getKey(),
                  ((Boolean) property).booleanValue());
        }else if (property instanceof Long) {
          userEntity.setProperty(entry.getKey(),
                  ((Long) property).longValue());
        }else if(property instanceof Object){
          ObjectMapper mapper = new ObjectMapper(); 
          JsonNode node = mapper.convertValue(property, JsonNode.class);
          userEntity.setProperty(entry.getKey(),node);
        }
      }
		
		
		return userEntity;
	}
	
	/**
	 * 
	 * 分页获取服务器上的所有用户
	 *
	 * @return
	 * @throws EaseMobException
	 */
	public ArrayList<EMUser> getAllUsersSync() throws EaseMobException {
		Query query=null;
		try{
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("limit", 9999);
			// Only the first '#' in the application id becomes '/', so org#app gives the path
			// org/app/users.
			query = queryEntitiesRequest(HttpMethod.GET, params, null, applicationId.replaceFirst("#", "/"),
					"users");
		}catch (ResourceAccessException re) {
			throw new EMNetworkUnconnectedException(re.getMessage());
		}catch (Exception e) {
			throw new EaseMobException(e.getMessage());
		}
		// Errors are checked before any entity is read; a failure on a later page throws and the
		// users gathered so far are dropped.
		ApiResponse queryResponse = query.getResponse();
		if(queryResponse.getError()!=null && !"".equals(queryResponse.getError())){
			throw new EaseMobException(queryResponse.getError());
		}
		ArrayList<EMUser> users  = new ArrayList<EMUser>();
		//first query
		List<Entity> userEntities = queryResponse.getEntities();
		// A page without an entity list is logged and skipped, so an empty server yields an empty
		// list instead of an exception.
		if(userEntities == null){
			EMLog.d(TAG, "no users on server");
		}else{
			for(Entity user:userEntities){
				EMUser newUser = createUserFromEntity(user);
				users.add(newUser);
			}	
		}
		// Each call to next() issues a new request, and the loop ends only when no further page
		// exists.
		while((query = query.next()) != null){
			queryResponse = query.getResponse();
			if(queryResponse.getError()!=null && !"".equals(queryResponse.getError())){
				throw new EaseMobException(queryResponse.getError());
			}
			userEntities = queryResponse.getEntities();
			if(userEntities == null){
				EMLog.d(TAG, "no users on server");
			}else{
				for(Entity user:userEntities){
					EMUser newUser = createUserFromEntity(user);
					users.add(newUser);
				}	
			}
		}
		EMLog.d(TAG, "retrieved users from server:"+users.size());
		
		return users;
	}
}
