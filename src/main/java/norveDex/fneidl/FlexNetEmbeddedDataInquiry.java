/*
 * Builds the server XML for a FlexNet Embedded license server from three paged listings: features,
 * clients and each client's usages. Features are keyed by numeric id, then every usage of every
 * client becomes a generic user on its feature. loadWithPaging asks an FNELoader for pages until
 * the reported total is reached or a page is empty. The loader fetches over HTTP when the command
 * starts with "http" and otherwise runs it locally, reading the total from trailing text.
 */
package norveDex.fneidl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import norveDex.AbstractDataInquiryImplementation;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.Port;
import project.lmsettings.CommandSettings;
import project.unifiedXml.Feature;
import project.unifiedXml.Server;
import project.unifiedXml.User;

public class FlexNetEmbeddedDataInquiry extends AbstractDataInquiryImplementation{

	private static final Logger logger = LoggerFactory.getLogger(FlexNetEmbeddedDataInquiry.class);
	/**
	 * Retries after a first 429 reply, so one page is requested at most four times.
	 */
	private static final int MAX_RETRY = 3;
	private static final int SLEEP_ON_429 = 1500;
	/**
	 * Unknown JSON properties are ignored so extra fields in replies do not make deserialization
	 * fail.
	 */
	private final ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	private final TypeFactory typeFactory = objectMapper.getTypeFactory();
	private final Port port;
	CollectionType featureListType = typeFactory.constructCollectionType(List.class, FNEFeature.class);
	CollectionType clientListType = typeFactory.constructCollectionType(List.class, FNEClient.class);
	CollectionType usageListType = typeFactory.constructCollectionType(List.class, FNEUsage.class);

	public FlexNetEmbeddedDataInquiry(Command original, CommandSettings commandSettings, Port port) {
		super(original, commandSettings, port);

		this.port = port;
	}

	@Override
	public String executeImplementation() throws CommandExecutionException {

		Server server = new Server();
		// The status stays "ok" only if loading finishes; an IOException or URISyntaxException
		// becomes a CommandExecutionException instead.
		server.setStatus("ok");
		server.setRequestTimeUtc(System.currentTimeMillis());
		server.setName(port.getServerName());
		server.setPort(port.getPortAsNumber());

		// Index 1 holds the feature command, 2 the client command and 3 the usage template that
		// takes a client id.
		String[] subCommands = getSubCommands();

		try(FNELoader fneLoader = new FNELoader()) {

			//load features first.
			List<FNEFeature> features = loadWithPaging(subCommands[1], featureListType, fneLoader);

			//map by feature id
			Map<Integer, Feature> genericFeatures = features.stream().collect(Collectors.toMap(f -> f.id, f-> f)).entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry->entry.getValue().toGeneric()));

			//load all clients
			List<FNEClient> clients = loadWithPaging(subCommands[2], clientListType, fneLoader);

			//for every fne client we need to query the usages.
			for(FNEClient client: clients) {

				String usageURL= getUsageURL(client, subCommands[3]);

				List<FNEUsage> usages = loadWithPaging(usageURL, usageListType, fneLoader);
				for(FNEUsage usage: usages) {

					FNEFeature usedFeature = usage.feature;
					Feature feature = genericFeatures.get(usedFeature.id);
					if(feature==null) {
						logger.error(String.format("Usage feature is not in the feature list: %s/%s/%s", usedFeature.featureName, usedFeature.id, usedFeature.featureId));
						// An unlisted feature is built from the usage itself and stored, so later
						// usages of the same id join it without logging again.
						feature = usedFeature.toGeneric();
						genericFeatures.put(usedFeature.id, feature);
					}

					User genericUsage = client.toGeneric(usage);
					feature.add(genericUsage);
				}
			}

			server.setFeatures(new ArrayList<>(genericFeatures.values()));
		} catch (IOException | URISyntaxException e) {
			// RuntimeExceptions from the loader, such as HTTP failures, pass through unwrapped.
			throw new CommandExecutionException(e, "");
		}

		return server.toXML();
	}

	private String getUsageURL(FNEClient client, String subCommand) {
		String id = String.valueOf(client.id);
		String usageURL = Port.applyValueToCommandTemplate(subCommand, id, "clientid");
		return usageURL;
	}

	/**
	 * Pages are numbered from 0, and the loop stops once the collected count reaches the loader's
	 * total or a page is empty. Example: a total of 25 with pages of 10 gives 10, 20, 25 in three
	 * requests; a total of 0 stops after the first page.
	 */
	private <T> List<T>  loadWithPaging(String command, CollectionType type, Function<Pair<String, Integer>, Pair<Integer, String>> dataloader) throws IOException, URISyntaxException {
		int page = 0;
		List<T> allElements = new ArrayList<T>();
		int total;
		int lastRead;
		int totalRead;
		do {
			Pair<Integer, String> result = dataloader.apply(ImmutablePair.of(command, page));
			// Null means the loader gave up after repeated 429 replies, so what was collected so
			// far is returned.
			if(result==null) return allElements;
			total = result.getKey();
			String json = result.getValue();
			List<T> elements = objectMapper.readValue(json, type);

			allElements.addAll(elements);
			lastRead = elements.size();
			totalRead = allElements.size();
			//result might no be page=size. Loop until expected total reached or the paged result is empty

			page++;
		}while(totalRead<total && lastRead>0);
		return allElements;
	}

	/**
	 * Turns (command, page) into (total, JSON) for loadWithPaging and owns the lazily created HTTP
	 * client that close releases.
	 */
	private class FNELoader implements Function<Pair<String, Integer>, Pair<Integer, String>>, AutoCloseable{

		private CloseableHttpClient httpClient;

		//<total, json>
		@Override
		public Pair<Integer, String> apply(Pair<String, Integer> commandPage) {
			String command = commandPage.getKey();
			Integer page = commandPage.getValue();
			//if http return json file and let parser deal with problems
			if(command.toLowerCase().startsWith("http")) {
				Pair<Integer,String> pageData;
				//a 429 response yields null; retry up to MAX_RETRY times
				for(int i=0;(pageData = runHttpQuery(command, page))==null && i<MAX_RETRY; i++) {
				}
				// runHttpQuery is called once, then up to MAX_RETRY more times while it returns
				// null: four calls in all, each 429 followed by a 1.5 s sleep.
				if(pageData == null) logger.error("Retry didn't solve 429 (Too Many Requests) error");
				return pageData;
			}
			// otherwise pass to base and run particular ways to extract trailing info.
			String output = runSingleCommand(null, Charset.defaultCharset(), command + page);

			// Local commands get the page number appended and print the total after the JSON; the
			// text after the last ']' is that total, so output ending "] 42" gives 42.
			int jsonEnd = output.lastIndexOf(']');
			String json = output.substring(0,jsonEnd+1);
			String trail = output.substring(jsonEnd+1).trim();
			Integer total = 0;
			try{
				// Blank or non-numeric trailing text leaves the total at 0, which ends paging
				// after this page.
				if(StringUtils.isNotBlank(trail)) total = Integer.valueOf(trail);
			}catch(NumberFormatException e) {
				logger.error(e.getMessage(), e);
			}
			return new ImmutablePair<Integer, String>(total, json);
		}

		Pair<Integer,String> runHttpQuery(String command, Integer page)  {
			try {
				URIBuilder uriBuilder = new URIBuilder(command);
				// Page 0 is requested without a page parameter.
				if(page>0) uriBuilder.addParameter("page", String.valueOf(page));
				URI uri = uriBuilder.build();
				HttpGet get = new HttpGet(uri);
				try (CloseableHttpResponse response = httpClient().execute(get);) {
					StatusLine statusLine = response.getStatusLine();
					int statusCode = statusLine.getStatusCode();
					// Only 429 is retried; other error codes are logged and their body is still
					// returned for the JSON parser.
					if (statusCode >= 400) {
						logger.error(String.format("FNE Server API returned HTTP Status Code %s (%s)", statusCode, statusLine.getReasonPhrase()));
						if(statusCode==429) {
							Thread.sleep(SLEEP_ON_429);
							return null;
						}
					}
					
					String json = EntityUtils.toString(response.getEntity());
					Header header = response.getFirstHeader("Total-Elements");

					
					// A missing Total-Elements header gives 0; a non-numeric one throws
					// NumberFormatException.
					Integer total = header==null?0:Integer.parseInt(header.getValue());
					return ImmutablePair.of(total, json);
				} 
			}catch (InterruptedException | URISyntaxException | IOException e) {
				// Wrapped because Function.apply cannot throw checked exceptions, including an
				// interrupted sleep.
				throw new RuntimeException(e.getMessage(), e);
			}
		}

		private CloseableHttpClient httpClient() {
			if(httpClient == null) {
				httpClient = createHttpClientBuilder().build();
			}
			return httpClient;
		}
		
		@Override
		public void close() {
			if(httpClient!=null) {
				try {
					httpClient.close();
				} catch (IOException e) {
					throw new RuntimeException(e.getMessage(), e);
				}
			}
		}
	}
}
