#!/usr/bin/env bash
# Stands in for the smart card: makes, afresh, a SoftHSM2 token "test card" (user PIN 1234) in
# test-card/ holding an authentication key and certificate (digitalSignature), a
# non-repudiation key and certificate (nonRepudiation) and a key and certificate without a key
# usage extension, all with a UZI-style SubjectAltName and issued by a test CA. Copies
# stubs/pkcs.properties into the project root.
# Afterwards: export SOFTHSM2_CONF=$PWD/test-card/softhsm2.conf
set -eu
cd "$(dirname "$0")/.."
card=$PWD/test-card
rm -rf "$card"
mkdir -p "$card/tokens"
cat > "$card/softhsm2.conf" <<CONF
directories.tokendir = $card/tokens
objectstore.backend = file
log.level = ERROR
CONF
export SOFTHSM2_CONF=$card/softhsm2.conf
softhsm2-util --init-token --free --label "test card" --so-pin 12345678 --pin 1234 > /dev/null

uzi="2.16.528.1.1003.1.3.5.5.2-1-12345678-Z-90000123-01.015-00000000"
cd "$card"
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 3650 \
    -subj "/C=NL/O=Test Zorg CSP/CN=Test UZI CA" \
    -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" 2> /dev/null
serial=1000
for usage in authentication:keyUsage=critical,digitalSignature non-repudiation:keyUsage=critical,nonRepudiation no-key-usage:; do
    name=${usage%%:*}
    serial=$((serial + 1))
    openssl req -newkey rsa:2048 -nodes -keyout "$name.key" -out "$name.csr" \
        -subj "/C=NL/O=Test Apotheek/CN=Dr. C. Voorbeeldarts/serialNumber=12345678" 2> /dev/null
    printf '%s\nsubjectAltName=otherName:2.5.5.5;IA5STRING:%s\n' "${usage#*:}" "$uzi" > "$name.ext"
    openssl x509 -req -in "$name.csr" -CA ca.pem -CAkey ca.key -set_serial "$serial" -days 3650 \
        -extfile "$name.ext" -out "$name.pem" 2> /dev/null
    openssl pkcs12 -export -inkey "$name.key" -in "$name.pem" -certfile ca.pem -name "$name" \
        -passout pass:changeit -out "$name.p12"
    keytool -importkeystore -noprompt -srckeystore "$name.p12" -srcstoretype PKCS12 -srcstorepass changeit \
        -destkeystore NONE -deststoretype PKCS11 -deststorepass 1234 \
        -providerclass sun.security.pkcs11.SunPKCS11 -providerarg ../stubs/pkcs.properties > /dev/null
done
cp ../stubs/pkcs.properties ../pkcs.properties
echo "Test card ready: export SOFTHSM2_CONF=$SOFTHSM2_CONF"
