package com.valdador.pwfl.administration.substitution;

import org.springframework.stereotype.Service;

/** Services on substitutions (the finder's queries are in SubstitutionFinder). */
@Service("substitutionService")
public class SubstitutionService {
}
