/*
 * Holds five optional client strings (version, OS, OS version, hostname, station key) and
 * serializes them through Hazelcast's DataSerializable. writeData emits each field as a presence
 * boolean followed, when true, by its UTF string, and readData reads them back in the same fixed
 * order. Because the stream carries no field names, the two sequences must stay aligned: a new
 * field has to be added at the same position in both methods. The JsonFilter annotation names the
 * Jackson filter applied when the object is written as JSON.
 */
package cz.drabevex.sso.services;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.hazelcast.nio.DataSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

@JsonFilter("clientInfoFilter")
public class ClientInfo implements DataSerializable {

	private static final long serialVersionUID = -3743014842302191666L;

	private String clientVersion;
	private String clientOS;
	private String clientOSVersion;
	private String clientHostname;
	private String stationKey;

	@Override
	public void writeData(DataOutput out) throws IOException {
		writeOptional(out, clientVersion);
		writeOptional(out, clientOS);
		writeOptional(out, clientOSVersion);
		writeOptional(out, clientHostname);
		writeOptional(out, stationKey);
	}

	
	/**
	 * Zapise priznak pritomnosti hodnoty a pripadne samotnou hodnotu
	 */
	private void writeOptional(DataOutput out, String val) throws IOException {
		// A null field is written as a single false and no string, so it reads back as null rather
		// than as an empty string. The null check is needed because writeUTF throws on null.
		// writeUTF also fails for strings whose modified UTF-8 form exceeds 65535 bytes.
		if (val != null) {
			out.writeBoolean(true);
			out.writeUTF(val);
		}
		else {
			out.writeBoolean(false);
		}
	}


	@Override
	public void readData(DataInput in) throws IOException {
		clientVersion = readOptionalString(in);
		clientOS = readOptionalString(in);
		clientOSVersion = readOptionalString(in);
		clientHostname = readOptionalString(in);
		stationKey = readOptionalString(in);
	}

	
	private String readOptionalString(DataInput in) throws IOException {
		// Mirrors writeOptional: true means a UTF string follows. For example, a null clientOS was
		// written as one false byte, and this returns null without consuming anything more.
		if (in.readBoolean()) {
			return in.readUTF();
		}
		else {
			return null;
		}
	}


	/**
	 * @return the clientVersion
	 */
	public String getClientVersion() {
		return clientVersion;
	}

	/**
	 * @param clientVersion the clientVersion to set
	 */
	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	/**
	 * @return the clientOS
	 */
	public String getClientOS() {
		return clientOS;
	}

	/**
	 * @param clientOS the clientOS to set
	 */
	public void setClientOS(String clientOS) {
		this.clientOS = clientOS;
	}

	/**
	 * @return the clientOSVersion
	 */
	public String getClientOSVersion() {
		return clientOSVersion;
	}

	/**
	 * @param clientOSVersion the clientOSVersion to set
	 */
	public void setClientOSVersion(String clientOSVersion) {
		this.clientOSVersion = clientOSVersion;
	}

	/**
	 * @return the clientHostname
	 */
	public String getClientHostname() {
		return clientHostname;
	}

	/**
	 * @param clientHostname the clientHostname to set
	 */
	public void setClientHostname(String clientHostname) {
		this.clientHostname = clientHostname;
	}


	public String getStationKey() {
		return stationKey;
	}


	public void setStationKey(String stationKey) {
		this.stationKey = stationKey;
	}
				
	
}
