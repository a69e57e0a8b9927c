/*
 * JPA entity for pm_docclass describing one archive document class: the Directory that holds its
 * files, an order id, a name and description, expiration settings, flags for encoding, compressing
 * and indexing, cipher settings, and its index definitions. Fields without @Column map to columns
 * of the same name by the JPA default.
 */
package com.valdador.pwfl.archive;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A document class of the archive: its files lie in its directory, its documents' indexes in the table
 * pm_idx000&lt;id&gt;. The expiration is the value that the expiration type (dayCnt, endDay, period) gives meaning to.
 */
@Entity
@Table(name = "pm_docclass")
public class DocumentClass {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "order_id")
    private Long orderId;

    /**
     * Many classes may share one directory; the link lives in directory_id and is loaded with the
     * class.
     */
    @ManyToOne
    @JoinColumn(name = "directory_id")
    private Directory directory;

    private String name;

    private String description;

    /**
     * Free text whose reading depends on expirationType, so the two must be set together.
     */
    private String expiration;

    @Column(name = "expiration_type")
    private String expirationType;

    /**
     * Primitive flags: each column must hold a value, since null cannot be loaded into a boolean.
     */
    private boolean encoding;

    private boolean compressing;

    private boolean indexing;

    @Column(name = "cipher_algorithm")
    private String cipherAlgorithm;

    /**
     * A boxed Long, so the column may be null where no key length is set.
     */
    @Column(name = "key_length")
    private Long keyLength;

    @Column(name = "cipher_key")
    private String cipherKey;

    /**
     * Starts as an empty set, so a class created with new returns no null from getIndexes. It is
     * the inverse side mapped by DocumentClassIndex.documentClass, so adding here alone writes
     * nothing.
     */
    @OneToMany(mappedBy = "documentClass")
    private Set<DocumentClassIndex> indexes = new HashSet<DocumentClassIndex>();

    public Long getId() {
        return id;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public Directory getDirectory() {
        return directory;
    }

    public void setDirectory(Directory directory) {
        this.directory = directory;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExpiration() {
        return expiration;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public String getExpirationType() {
        return expirationType;
    }

    public void setExpirationType(String expirationType) {
        this.expirationType = expirationType;
    }

    public boolean isEncoding() {
        return encoding;
    }

    public void setEncoding(boolean encoding) {
        this.encoding = encoding;
    }

    public boolean isCompressing() {
        return compressing;
    }

    public void setCompressing(boolean compressing) {
        this.compressing = compressing;
    }

    public void setIndexing(boolean indexing) {
        this.indexing = indexing;
    }

    public String getCipherAlgorithm() {
        return cipherAlgorithm;
    }

    public void setCipherAlgorithm(String cipherAlgorithm) {
        this.cipherAlgorithm = cipherAlgorithm;
    }

    public Long getKeyLength() {
        return keyLength;
    }

    public void setKeyLength(Long keyLength) {
        this.keyLength = keyLength;
    }

    public String getCipherKey() {
        return cipherKey;
    }

    public void setCipherKey(String cipherKey) {
        this.cipherKey = cipherKey;
    }

    /**
     * Returns the live set, not a copy, so changes to it change the entity's state.
     */
    public Set<DocumentClassIndex> getIndexes() {
        return indexes;
    }
}
