#!/usr/bin/env bash
# Makes the key stores the sample configs use, in the given directory (default: this one):
#   ca.jks     - the root CA and, under it, the doorman CA (signs node certificates and CRLs) and
#                the network map key (signs network maps and parameters); password "password"
#   trust.jks  - the root certificate alone, for checking what the services sign
set -e
cd "${1:-$(dirname "$0")}"
rm -f ca.jks trust.jks root.pem
KS="-keystore ca.jks -storepass password -keypass password -storetype pkcs12"
keytool -genkeypair $KS -alias root -keyalg EC -groupname secp256r1 -dname "CN=Root CA, O=Example, L=London, C=GB" \
        -ext bc:c -ext ku:c=keyCertSign,cRLSign -validity 3650
keytool -exportcert $KS -alias root -rfc -file root.pem
for alias in doorman networkmap; do
    keytool -genkeypair $KS -alias $alias -keyalg EC -groupname secp256r1 -dname "CN=$alias, O=Example, L=London, C=GB" -validity 3650
    keytool -certreq $KS -alias $alias | keytool -gencert $KS -alias root -ext bc:c -ext ku:c=keyCertSign,cRLSign,digitalSignature -validity 3650 -rfc \
        | keytool -importcert $KS -alias $alias -noprompt
done
keytool -importcert -keystore trust.jks -storepass password -storetype pkcs12 -alias root -file root.pem -noprompt
rm root.pem
