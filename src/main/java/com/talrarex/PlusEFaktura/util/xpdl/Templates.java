/*
 * JPA entity for a row of the templates table: a sender address, a receiving address, a phrase and
 * where it occurs, a priority, and an optional linked file id.
 */
package com.talrarex.PlusEFaktura.util.xpdl;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "pm_plusefaktura_templates")
public class Templates
{
	/**
	 * The database assigns the id on insert (IDENTITY), and until then the primitive holds 0;
	 * AdminTemplateApplication reads it right after TemplatesManager.save.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;
	/**
	 * Fields start as empty strings and priority 1, which is what rows saved by
	 * AdminMailApplication keep.
	 */
	private String email = "";
	private String receivingEmail = "";
	private String phrase = "";
	private String phraseLocation = "";
	private int priority = 1;
	/**
	 * null (read as -1) means no file is linked. Modify without an attached file keeps the stored value.
	 */
	private Long fileId = null;
	
	// Gettery i settery
	
	public long getId() 
	{
		return id;
	}
	
	public void setId(long id) 
	{
		this.id = id;
	}
	
	public String getEmail() 
	{
		return this.email;
	}
	
	public void setEmail(String email) 
	{
		this.email = email;
	}
	
	public String getReceivingEmail() 
	{
		return this.receivingEmail;
	}
	
	public void setReceivingEmail(String receivingEmail) 
	{
		this.receivingEmail = receivingEmail;
	}
	
	public String getPhrase() 
	{
		return this.phrase;
	}
	
	public void setPhrase(String phrase) 
	{
		this.phrase = phrase;
	}
	
	public String getPhraseLocation() 
	{
		return this.phraseLocation;
	}
	
	public void setPhraseLocation(String phraseLocation) 
	{
		this.phraseLocation = phraseLocation;
	}
	
	public int getPriority() 
	{
		return this.priority;
	}
	
	public void setPriority(int priority) 
	{
		this.priority = priority;
	}
	
	/**
	 * @return the fileId
	 */
	public long getFileId() 
	{
		return fileId == null ? -1 : fileId;
	}

	/**
	 * @param fileId the fileId to set
	 */
	public void setFileId(long fileId) 
	{
		// The setter takes a primitive, so a linked file cannot be cleared back to null through
		// it.
		this.fileId = fileId;
	}

}
