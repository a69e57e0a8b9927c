package com.talrarex.PlusEFaktura.util.editopdf;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * How a supplier's EDI (EDIFACT) invoices are shown as PDF: a title and the labels of the segments to print, one
 * "TAG=Label" a line (an empty mapping prints every segment under its tag).
 */
@Entity
@Table(name = "pm_plusefaktura_editopdf")
public class EdiToPdf {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String supplierEmail;
	private String name;
	@Column(columnDefinition = "text")
	private String mapping;

	public String getName() {
		return name;
	}

	public String getMapping() {
		return mapping;
	}
}
