package net.bririro.zurvingedit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The settings kept in a JSON file in the user's home: the servers the SSH browser offers.
 */
public class ZESettings {

	private File file;
	private List<String> servers = new ArrayList<String>();

	public ZESettings(String fileName){
		this.file = new File(System.getProperty("user.home"), fileName);
		if(file.exists()){
			try{
				JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
				JSONArray list = json.optJSONArray("servers");
				for(int i = 0; list != null && i < list.length(); i++)
					servers.add(list.getString(i));
			}catch(IOException e){
				BririroEdit.showError(e);
			}
		}
	}

	public List<String> getServerList(){
		return(servers);
	}

	//remembers a host not yet known, and writes the file
	public void addServer(String host){
		if(servers.contains(host))
			return;
		servers.add(host);
		JSONObject json = new JSONObject();
		json.put("servers", new JSONArray(servers));
		try{
			Files.write(file.toPath(), json.toString(2).getBytes(StandardCharsets.UTF_8));
		}catch(IOException e){
			BririroEdit.showError(e);
		}
	}
}
