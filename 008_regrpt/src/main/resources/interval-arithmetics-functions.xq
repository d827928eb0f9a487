(: Interval arithmetic functions that assertions call. A fact value arrives as a number or as :)
(: "value;radius" (the value and half the width its decimals allow); a sequence adds up. :)
(: Comparisons hold when the intervals allow it; arithmetic returns "value;radius". :)
declare function iaf:value($a as xs:anyAtomicType*) as xs:double {
  sum(for $v in $a return if (contains(string($v), ';')) then number(substring-before(string($v), ';')) else number($v))
};
declare function iaf:radius($a as xs:anyAtomicType*) as xs:double {
  sum(for $v in $a return if (contains(string($v), ';')) then number(substring-after(string($v), ';')) else 0e0)
};
declare function iaf:interval($value as xs:double, $radius as xs:double) as xs:string { concat(string($value), ';', string($radius)) };
declare function iaf:numeric-equal($a as xs:anyAtomicType*, $b as xs:anyAtomicType*) as xs:boolean {
  abs(iaf:value($a) - iaf:value($b)) le iaf:radius($a) + iaf:radius($b)
};
declare function iaf:numeric-not-equal($a as xs:anyAtomicType*, $b as xs:anyAtomicType*) as xs:boolean { not(iaf:numeric-equal($a, $b)) };
declare function iaf:numeric-less-than($a as xs:anyAtomicType*, $b as xs:anyAtomicType*) as xs:boolean {
  iaf:value($a) - iaf:radius($a) lt iaf:value($b) + iaf:radius($b)
};
declare function iaf:numeric-less-equal-than($a as xs:anyAtomicType*, $b as xs:anyAtomicType*) as xs:boolean {
  iaf:value($a) - iaf:radius($a) le iaf:value($b) + iaf:radius($b)
};
declare function iaf:numeric-greater-than($a as xs:anyAtomicType*, $b as xs:anyAtomicType*) as xs:boolean { iaf:numeric-less-than($b, $a) };
declare function iaf:numeric-greater-equal-than($a as xs:anyAtomicType*, $b as xs:anyAtomicType*) as xs:boolean { iaf:numeric-less-equal-than($b, $a) };
declare function iaf:numeric-add($a as xs:anyAtomicType*, $b as xs:anyAtomicType*) as xs:string {
  iaf:interval(iaf:value($a) + iaf:value($b), iaf:radius($a) + iaf:radius($b))
};
declare function iaf:numeric-subtract($a as xs:anyAtomicType*, $b as xs:anyAtomicType*) as xs:string {
  iaf:interval(iaf:value($a) - iaf:value($b), iaf:radius($a) + iaf:radius($b))
};
declare function iaf:numeric-multiply($a as xs:anyAtomicType*, $b as xs:anyAtomicType*) as xs:string {
  iaf:interval(iaf:value($a) * iaf:value($b),
    abs(iaf:value($a)) * iaf:radius($b) + abs(iaf:value($b)) * iaf:radius($a) + iaf:radius($a) * iaf:radius($b))
};
declare function iaf:numeric-divide($a as xs:anyAtomicType*, $b as xs:anyAtomicType*) as xs:string {
  iaf:interval(iaf:value($a) div iaf:value($b),
    (abs(iaf:value($a)) * iaf:radius($b) + abs(iaf:value($b)) * iaf:radius($a))
      div (iaf:value($b) * iaf:value($b) - iaf:radius($b) * abs(iaf:value($b))))
};
declare function iaf:unary-minus($a as xs:anyAtomicType*) as xs:string { iaf:interval(- iaf:value($a), iaf:radius($a)) };
declare function iaf:abs($a as xs:anyAtomicType*) as xs:string { iaf:interval(abs(iaf:value($a)), iaf:radius($a)) };
declare function iaf:sum($a as xs:anyAtomicType*) as xs:string { iaf:interval(iaf:value($a), iaf:radius($a)) };
